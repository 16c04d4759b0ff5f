package org.welvelix.social.core.manager;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.storage.api.IdentityStorage;

@Service
public class IdentityManagerImpl implements IdentityManager {

  private final IdentityStorage identityStorage;

  public IdentityManagerImpl(IdentityStorage identityStorage) {
    this.identityStorage = identityStorage;
  }

  @Override
  public Identity getIdentity(String id) {
    return identityStorage.findIdentityById(id);
  }

  @Override
  public Identity getOrCreateUserIdentity(String userName) {
    return getOrCreateIdentity(Identity.USER_PROVIDER, userName);
  }

  @Override
  public Identity getOrCreateSpaceIdentity(String spacePrettyName) {
    return getOrCreateIdentity(Identity.SPACE_PROVIDER, spacePrettyName);
  }

  @Override
  public void updateIdentity(Identity identity) {
    identityStorage.updateIdentity(identity);
  }

  @Override
  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    Identity identity = identityStorage.findIdentity(providerId, remoteId);
    if (identity == null) {
      identity = new Identity(providerId, remoteId);
      identity.setProfile(new Profile(identity));
      identity = identityStorage.saveIdentity(identity);
    }
    return identity;
  }
}
