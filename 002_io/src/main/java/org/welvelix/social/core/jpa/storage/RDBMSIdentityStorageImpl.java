package org.welvelix.social.core.jpa.storage;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * Identities in the database; the profile properties are the identity's properties.
 */
@Service
public class RDBMSIdentityStorageImpl implements IdentityStorage {

  private final IdentityDAO identityDAO;

  public RDBMSIdentityStorageImpl(IdentityDAO identityDAO) {
    this.identityDAO = identityDAO;
  }

  @Override
  public Identity findIdentityById(String id) {
    return toIdentity(identityDAO.find(Long.valueOf(id)));
  }

  @Override
  public Identity findIdentity(String providerId, String remoteId) {
    return toIdentity(identityDAO.findByProviderAndRemoteId(providerId, remoteId));
  }

  @Override
  public Identity saveIdentity(Identity identity) {
    IdentityEntity entity = new IdentityEntity();
    entity.setProviderId(identity.getProviderId());
    entity.setRemoteId(identity.getRemoteId());
    copy(identity, entity);
    identity.setId(String.valueOf(identityDAO.create(entity).getId()));
    return identity;
  }

  @Override
  public Identity updateIdentity(Identity identity) {
    IdentityEntity entity = identityDAO.find(Long.valueOf(identity.getId()));
    copy(identity, entity);
    identityDAO.update(entity);
    return identity;
  }

  @Override
  public List<Identity> getSpaceMemberIdentitiesByProfileFilter(Space space,
                                                                ProfileFilter profileFilter,
                                                                SpaceMemberFilterListAccess.Type type,
                                                                long offset,
                                                                long limit) {
    return identityDAO.getSpaceMembers(space.getSpaceId(), SpaceMembershipStatus.valueOf(type.name()), offset, limit)
                      .stream()
                      .map(RDBMSIdentityStorageImpl::toIdentity)
                      .toList();
  }

  private static void copy(Identity identity, IdentityEntity entity) {
    entity.setEnabled(identity.isEnable());
    entity.setDeleted(identity.isDeleted());
    if (identity.getProfile() != null) {
      entity.getProperties().clear();
      identity.getProfile().getProperties().forEach((name, value) -> entity.getProperties().put(name, String.valueOf(value)));
    }
  }

  private static Identity toIdentity(IdentityEntity entity) {
    if (entity == null) {
      return null;
    }
    Identity identity = new Identity(entity.getProviderId(), entity.getRemoteId());
    identity.setId(String.valueOf(entity.getId()));
    identity.setEnable(entity.isEnabled());
    identity.setDeleted(entity.isDeleted());
    Profile profile = new Profile(identity);
    for (Map.Entry<String, String> property : entity.getProperties().entrySet()) {
      profile.setProperty(property.getKey(), property.getValue());
    }
    identity.setProfile(profile);
    return identity;
  }
}
