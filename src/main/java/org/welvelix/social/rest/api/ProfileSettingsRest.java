package org.welvelix.social.rest.api;

import io.melbetro.social.core.profileproperty.service.ProfileFormFieldService;
import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.profilelabel.ProfileLabelService;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.rest.entity.ProfilePropertySettingEntity;

/**
 * The settings of the profile properties: every user reads them, administrators create and update
 * them (with their labels).
 */
@Component
@Path("/v1/social/profile/settings")
public class ProfileSettingsRest {

  /** Object type of the labels of the settings. */
  private static final String           LABELS_OBJECT_TYPE = "profileProperty";

  private final ProfilePropertyService  profilePropertyService;

  private final ProfileFormFieldService profileFormFieldService;

  public ProfileSettingsRest(ProfilePropertyService profilePropertyService, ProfileFormFieldService profileFormFieldService) {
    this.profilePropertyService = profilePropertyService;
    this.profileFormFieldService = profileFormFieldService;
  }

  /**
   * @param form {@code account} for the settings listed on the caller's account form, read from
   *          the store; none for every setting
   * @return {@code settings}, and the names of the properties no form lists and no user hides; 400
   *         for another form
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSettings(@QueryParam("form") String form) throws Exception {
    List<ProfilePropertySetting> settings;
    if (form == null) {
      settings = profilePropertyService.getPropertySettings();
    } else if ("account".equals(form)) {
      settings = profileFormFieldService.getAccountFormSettings(ConversationState.getCurrent().getIdentity().getUserId());
    } else {
      return Response.status(Response.Status.BAD_REQUEST).entity("Unknown form " + form).type(MediaType.TEXT_PLAIN).build();
    }
    Map<String, List<?>> answer = new LinkedHashMap<>();
    answer.put("settings", settings.stream().map(this::toEntity).toList());
    answer.put("unlistableProperties", ProfilePropertyValueUtil.UNLISTABLE_NAMES);
    answer.put("unHiddenableProperties", ProfilePropertyValueUtil.UNHIDDENABLE_NAMES);
    return Response.ok(answer, MediaType.APPLICATION_JSON).build();
  }

  /** @return the created setting; 403 for a user who is not an administrator */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createSetting(ProfilePropertySettingEntity entity) {
    if (!isAdministrator()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    entity.setId(null);
    ProfilePropertySetting created =
                                   profilePropertyService.createPropertySetting(EntityBuilder.buildProfilePropertySettingFromEntity(entity,
                                                                                                                                    profilePropertyService));
    saveLabels(created.getId(), entity);
    return Response.ok(toEntity(created), MediaType.APPLICATION_JSON).build();
  }

  /**
   * A form flag left out keeps its stored value.
   *
   * @return the updated setting; 403 for a user who is not an administrator, 404 for an unknown id
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateSetting(ProfilePropertySettingEntity entity) {
    if (!isAdministrator()) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (entity.getId() == null || profilePropertyService.getProfileSettingById(entity.getId()) == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    ProfilePropertySetting updated =
                                   profilePropertyService.updatePropertySetting(EntityBuilder.buildProfilePropertySettingFromEntity(entity,
                                                                                                                                    profilePropertyService));
    saveLabels(updated.getId(), entity);
    return Response.ok(toEntity(updated), MediaType.APPLICATION_JSON).build();
  }

  private ProfilePropertySettingEntity toEntity(ProfilePropertySetting setting) {
    return EntityBuilder.buildEntityProfilePropertySetting(setting, profilePropertyService, LABELS_OBJECT_TYPE);
  }

  private void saveLabels(long settingId, ProfilePropertySettingEntity entity) {
    if (entity.getLabels() != null) {
      CommonsUtils.getService(ProfileLabelService.class).saveLabels(LABELS_OBJECT_TYPE, String.valueOf(settingId), entity.getLabels());
    }
  }

  private static boolean isAdministrator() {
    ConversationState state = ConversationState.getCurrent();
    return state != null && CommonsUtils.getService(UserACL.class).isAdministrator(state.getIdentity());
  }
}
