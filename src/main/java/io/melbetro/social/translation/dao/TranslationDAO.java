/*
 * Reads translation rows through the platform's generic JPA DAO. That DAO also supplies the delete
 * and create calls used by TranslationServiceImpl. The one custom query runs inside the DAO's
 * transaction helper.
 */
package io.melbetro.social.translation.dao;

import io.melbetro.social.translation.entity.TranslationEntity;

import java.util.List;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

@Component
public class TranslationDAO extends GenericDAOJPAImpl<TranslationEntity, Long> {

  /**
   * @return the labels of the object's field, one per language
   */
  public List<TranslationEntity> findLabels(String objectType, long objectId, String fieldName) {
    // Results are ordered by id. When two rows share a language, the caller's map therefore ends
    // up with the label of the row that has the higher id.
    return inTransaction(() -> getEntityManager().createQuery("SELECT t FROM SocTranslationEntity t WHERE t.objectType = :objectType"
        + " AND t.objectId = :objectId AND t.fieldName = :fieldName ORDER BY t.id", TranslationEntity.class)
                                                 .setParameter("objectType", objectType)
                                                 .setParameter("objectId", objectId)
                                                 .setParameter("fieldName", fieldName)
                                                 .getResultList());
  }
}
