/*
 * Reads and writes space template rows through Spring Data JPA. Its one derived query lists the
 * templates not marked deleted, in ascending id order, one page at a time.
 */
package io.melbetro.social.space.template.dao;

import io.melbetro.social.space.template.entity.SpaceTemplateEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SpaceTemplateDAO extends JpaRepository<SpaceTemplateEntity, Long> {

  /**
   * @return the templates not deleted, oldest first
   */
  List<SpaceTemplateEntity> findByDeletedFalseOrderByIdAsc(Pageable pageable);
}
