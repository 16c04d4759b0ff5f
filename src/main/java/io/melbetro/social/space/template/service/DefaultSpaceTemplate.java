/*
 * Runs once the Spring application is ready. If the storage lists no template that is not deleted,
 * it saves one through SpaceTemplateStorage, so that a usable template exists.
 */
package io.melbetro.social.space.template.service;

import io.melbetro.social.space.template.model.SpaceTemplate;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Gives the program its first space template when it starts without any: enabled, usable by the
 * users of {@code /platform/users}, its spaces administered by {@code /platform/administrators}.
 */
@Component
public class DefaultSpaceTemplate {

  private final SpaceTemplateStorage spaceTemplateStorage;

  public DefaultSpaceTemplate(SpaceTemplateStorage spaceTemplateStorage) {
    this.spaceTemplateStorage = spaceTemplateStorage;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void createIfNone() {
    // Deleted templates don't count here: if only deleted rows are stored, a new default is still
    // created. The unpaged read loads every template just to test whether the list is empty.
    if (spaceTemplateStorage.getSpaceTemplates(Pageable.unpaged()).isEmpty()) {
      SpaceTemplate template = new SpaceTemplate();
      template.setEnabled(true);
      template.setPermissions(List.of("*:/platform/users"));
      template.setAdminPermissions(List.of("*:/platform/administrators"));
      template.setAllowedSubspaceTemplates(List.of());
      // The template gets a limit of 0 and an empty list of allowed subspace templates. Its id
      // stays null, so the create call inserts a new row and evicts no cache entry.
      template.setSubspacesMaxLimit(0);
      template.setExtendedProperties(Map.of());
      spaceTemplateStorage.createSpaceTemplate(template);
    }
  }
}
