/*
 * Lists profile property settings: all of them, only those flagged for the account form, or only
 * those flagged for registration. Each method builds its JPQL by appending the shared ORDER clause
 * and runs it through list inside a transaction.
 */
package org.welvelix.social.core.jpa.storage.dao.jpa;

import java.util.List;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;

/**
 * Profile property settings, each list in display order (then creation order).
 */
@Component
public class ProfilePropertySettingDAO extends GenericDAOJPAImpl<ProfilePropertySettingEntity, Long> {

  /**
   * Starts with a space because it is appended straight after the FROM or WHERE text. Sorting by
   * id second breaks ties between equal order values.
   */
  private static final String ORDER = " ORDER BY s.order, s.id";

  public List<ProfilePropertySettingEntity> findAll() {
    return list("SELECT s FROM SocProfileSettingEntity s" + ORDER);
  }

  public List<ProfilePropertySettingEntity> findListedOnAccountForm() {
    return list("SELECT s FROM SocProfileSettingEntity s WHERE s.listedOnAccountForm = true" + ORDER);
  }

  public List<ProfilePropertySettingEntity> findListedOnRegistration() {
    return list("SELECT s FROM SocProfileSettingEntity s WHERE s.listedOnRegistration = true" + ORDER);
  }

  /**
   * Returns the whole result with no paging.
   */
  private List<ProfilePropertySettingEntity> list(String query) {
    return inTransaction(() -> getEntityManager().createQuery(query, ProfilePropertySettingEntity.class).getResultList());
  }
}
