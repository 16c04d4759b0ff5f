/*
 * Pages the options of one profile property setting in ascending id order, inside a transaction.
 * The offset always applies; the limit applies only when positive.
 */
package org.welvelix.social.core.jpa.storage.dao.jpa;

import java.util.List;

import jakarta.persistence.TypedQuery;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;

/**
 * The options of the profile properties, in creation order.
 */
@Component
public class ProfilePropertyOptionDAO extends GenericDAOJPAImpl<ProfilePropertyOptionEntity, Long> {

  /**
   * @param limit 0 for every option from the offset
   */
  public List<ProfilePropertyOptionEntity> findBySettingId(long settingId, int offset, int limit) {
    return inTransaction(() -> {
      // Example: with options 4, 7 and 9, offset 1 and limit 0 give [7, 9], while offset 1 and
      // limit 1 give [7].
      TypedQuery<ProfilePropertyOptionEntity> query =
                                                    getEntityManager().createQuery("SELECT o FROM SocProfilePropertyOptionEntity o"
                                                        + " WHERE o.propertySettingId = :settingId ORDER BY o.id",
                                                                                   ProfilePropertyOptionEntity.class)
                                                                      .setParameter("settingId", settingId)
                                                                      .setFirstResult(offset);
      // A negative limit also sets no maximum, like 0 does.
      if (limit > 0) {
        query.setMaxResults(limit);
      }
      return query.getResultList();
    });
  }
}
