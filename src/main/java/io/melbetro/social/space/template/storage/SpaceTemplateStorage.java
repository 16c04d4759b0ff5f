package io.melbetro.social.space.template.storage;

import io.melbetro.social.space.template.dao.SpaceTemplateDAO;
import io.melbetro.social.space.template.entity.SpaceTemplateEntity;
import io.melbetro.social.space.template.model.SpaceTemplate;
import io.melbetro.social.space.template.utils.EntityMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.welvelix.commons.exception.ObjectNotFoundException;

/**
 * Space templates, cached by id in {@code social.spaceTemplates}; the writes made here evict them.
 */
@Service
public class SpaceTemplateStorage {

  private static final String    CACHE = "social.spaceTemplates";

  private final SpaceTemplateDAO spaceTemplateDAO;

  public SpaceTemplateStorage(SpaceTemplateDAO spaceTemplateDAO) {
    this.spaceTemplateDAO = spaceTemplateDAO;
  }

  /**
   * @return the template, deleted or not, null if none
   */
  @Cacheable(CACHE)
  public SpaceTemplate getSpaceTemplate(long id) {
    return spaceTemplateDAO.findById(id).map(EntityMapper::fromEntity).orElse(null);
  }

  /**
   * @return the templates not deleted, oldest first
   */
  public List<SpaceTemplate> getSpaceTemplates(Pageable pageable) {
    return spaceTemplateDAO.findByDeletedFalseOrderByIdAsc(pageable).stream().map(EntityMapper::fromEntity).toList();
  }

  /** Saves a new template, or one whose row was already made with its id. */
  @CacheEvict(cacheNames = CACHE, key = "#p0.id", condition = "#p0.id != null")
  public SpaceTemplate createSpaceTemplate(SpaceTemplate template) {
    return EntityMapper.fromEntity(spaceTemplateDAO.save(EntityMapper.toEntity(template)));
  }

  @CacheEvict(cacheNames = CACHE, key = "#p0.id")
  public SpaceTemplate updateSpaceTemplate(SpaceTemplate template) {
    return EntityMapper.fromEntity(spaceTemplateDAO.save(EntityMapper.toEntity(template)));
  }

  /** Marks the template deleted. */
  @CacheEvict(cacheNames = CACHE, key = "#p0")
  public void deleteSpaceTemplate(long id) {
    spaceTemplateDAO.findById(id).ifPresent(template -> {
      template.setDeleted(true);
      spaceTemplateDAO.save(template);
    });
  }

  /**
   * @return the extended properties of the stored row, not of the cached template
   */
  public Map<String, String> getTemplateExtendedProperties(long id) throws ObjectNotFoundException {
    SpaceTemplateEntity template = spaceTemplateDAO.findById(id).orElse(null);
    if (template == null) {
      throw new ObjectNotFoundException("Space template with id " + id + " doesn't exist");
    }
    return new HashMap<>(template.getExtendedProperties());
  }
}
