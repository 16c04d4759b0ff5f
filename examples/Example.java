import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.activity.model.ExoSocialActivityImpl;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.notification.plugin.SocialNotificationUtils;
import org.welvelix.social.notification.plugin.child.DefaultActivityChildPlugin;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.impl.UserProfileImpl;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.rest.api.EntityBuilder;
import org.welvelix.social.rest.entity.ProfileEntity;
import org.welvelix.web.login.recovery.PasswordRecoveryService;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;
import org.welvelix.social.portlet.userNotification.UserNotificationSetting_;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.SpaceUtils;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.websocket.SpaceWebNotificationWebSocketService;

import io.melbetro.social.SocialApplication;
import io.melbetro.social.cms.model.ContentLinkIdentifier;
import io.melbetro.social.cms.model.ContentObject;
import io.melbetro.social.cms.service.ContentLinkPluginService;
import io.melbetro.social.cms.service.ContentLinkService;
import io.melbetro.social.cms.storage.ContentLinkStorage;
import io.melbetro.social.hidden.service.HiddenApplicationService;
import io.melbetro.social.people.model.PeopleDirectoryFilter;
import io.melbetro.social.people.model.PeopleDirectoryPage;
import io.melbetro.social.people.service.PeopleDirectoryService;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.security.service.SpaceSecurityService;
import io.melbetro.social.upgrade.HiddenPositionReindexUpgradePlugin;
import io.melbetro.social.upgrade.ProfileIndexVisibilityUpgradePlugin;
import io.melbetro.social.user.plugin.UserAclPlugin;
import io.melbetro.social.usercard.service.UserCardSettingServiceImpl;
import io.melbetro.spring.web.security.PortalAuthenticationManager;

import juzu.impl.plugin.controller.descriptor.ControllerDescriptor;
import juzu.request.ApplicationContext;
import juzu.request.UserContext;

/**
 * The README's example: starts the program in-process, then makes the calls that hosts outside
 * this code make, one method per job. The program stays up for the README's curl calls until
 * Ctrl-C.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ConfigurableApplicationContext context = SpringApplication.run(SocialApplication.class, args);
    userCard(context);
    attachment(context);
    hiddenApplications(context);
    documents(context);
    spaceWebNotification(context);
    contentLinks(context);
    notificationSettings(context);
    spaces(context);
    activityMail(context);
    profileProperties(context);
    connections(context);
    profileSearch(context);
    peopleDirectory(context);
    documentSharing(context);
  }

  /**
   * User card: root saves the user card settings over HTTP, then they are read back from the
   * settings store, where the code showing the user cards reads them.
   */
  static void userCard(ConfigurableApplicationContext context) throws Exception {
    String body = """
        {"firstField":"position","secondField":"team","thirdField":"city","displayedPhone":null,"displayedEmail":"workEmail"}""";
    String port = context.getEnvironment().getProperty("local.server.port");
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/user-card/settings"))
                                     .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("root:rootpass".getBytes()))
                                     .header("Content-Type", "application/json")
                                     .PUT(HttpRequest.BodyPublishers.ofString(body))
                                     .build();
    int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    System.out.println("PUT /user-card/settings as root: " + status);
    SettingService settingService = context.getBean(SettingService.class);
    for (String name : List.of(UserCardSettingServiceImpl.FIRST_FIELD_SETTING,
                               UserCardSettingServiceImpl.SECOND_FIELD_SETTING,
                               UserCardSettingServiceImpl.THIRD_FIELD_SETTING,
                               UserCardSettingServiceImpl.DISPLAYED_PHONE_SETTING,
                               UserCardSettingServiceImpl.DISPLAYED_EMAIL_SETTING)) {
      SettingValue<?> value = settingService.get(Context.GLOBAL, UserCardSettingServiceImpl.USER_CARD_SCOPE, name);
      System.out.println(name + " = " + (value == null ? null : value.getValue()));
    }
  }

  /** Attachments: john attaches a file of 1000 bytes, byte i holding i % 256, to his content block. */
  static void attachment(ConfigurableApplicationContext context) throws Exception {
    byte[] content = new byte[1000];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) i;
    }
    ObjectAttachmentDetail attachment = context.getBean(AttachmentService.class)
                                               .saveAttachment("contentBlock",
                                                               "block",
                                                               "video.mp4",
                                                               "video/mp4",
                                                               new ByteArrayInputStream(content),
                                                               false,
                                                               new Identity("john"));
    System.out.println("Attached: /rest/v1/social/attachments/contentBlock/block/" + attachment.id());
  }

  /**
   * Hidden applications: the links application's administration. john and mary sign in and hide
   * the widget Untitled-1-abc; Untitled-2-def is allowed to be hidden and their choices copied to it;
   * disallowing it again clears them; clearing Untitled-1-abc leaves the state the program started with.
   */
  static void hiddenApplications(ConfigurableApplicationContext context) throws Exception {
    HiddenApplicationService service = context.getBean(HiddenApplicationService.class);
    for (String user : List.of("john", "mary")) {
      context.getBean(PortalAuthenticationManager.class)
             .authenticate(UsernamePasswordAuthenticationToken.unauthenticated(user, user + "pass"));
      service.hide("links", "Untitled-1-abc", user);
    }
    System.out.println("isHideAllowed(links, Untitled-2-def): " + service.isHideAllowed("links", "Untitled-2-def"));
    service.setHideAllowed("links", "Untitled-2-def", true);
    System.out.println("setHideAllowed(links, Untitled-2-def, true); isHideAllowed: "
        + service.isHideAllowed("links", "Untitled-2-def"));
    service.copyHiddenChoices("links", "Untitled-1-abc", "Untitled-2-def");
    System.out.println("copyHiddenChoices(links, Untitled-1-abc, Untitled-2-def); hidden by john, mary: "
        + service.isHidden("links", "Untitled-2-def", "john") + ", " + service.isHidden("links", "Untitled-2-def", "mary"));
    service.setHideAllowed("links", "Untitled-2-def", false);
    System.out.println("setHideAllowed(links, Untitled-2-def, false); isHideAllowed: "
        + service.isHideAllowed("links", "Untitled-2-def") + "; hidden by john, mary: "
        + service.isHidden("links", "Untitled-2-def", "john") + ", " + service.isHidden("links", "Untitled-2-def", "mary"));
    service.clearHiddenChoices("links", "Untitled-1-abc");
    System.out.println("clearHiddenChoices(links, Untitled-1-abc); hidden by john, mary: "
        + service.isHidden("links", "Untitled-1-abc", "john") + ", " + service.isHidden("links", "Untitled-1-abc", "mary")
        + "; isHideAllowed: " + service.isHideAllowed("links", "Untitled-1-abc"));
  }

  /**
   * Documents: the documents application stores a file as john in the JCR and broadcasts its
   * upload, then john edits the file and checks it in. The statistics go to the log, the file's
   * update 5 seconds after the last write.
   */
  static void documents(ConfigurableApplicationContext context) throws Exception {
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    Session session = context.getBean(RepositoryService.class)
                             .getCurrentRepository()
                             .login(new SimpleCredentials("john", new char[0]), "collaboration");
    Node file = session.getRootNode().addNode("Documents", "nt:folder").addNode("report.docx", "nt:file");
    file.addNode("jcr:content", "nt:resource").setProperty("jcr:data", "first draft");
    session.save();
    context.getBean(ListenerService.class).broadcast("exo.upload.doc.newApp", "john", file);
    file.getNode("jcr:content").setProperty("jcr:data", "second draft");
    file.checkin();
    ConversationState.setCurrent(null);
    System.out.println("john uploaded, edited and checked in " + file.getPath());
  }

  /**
   * Space web notifications: a browser says on the channel, through the cometd server, that its
   * user has read an item; a listener of notification.read.item, as the space web notifications
   * would have, prints what the server hands it.
   */
  static void spaceWebNotification(ConfigurableApplicationContext context) {
    context.getBean(ListenerService.class).addListener(new Listener<String, Map<String, Object>>() {
      {
        setName("notification.read.item");
      }

      @Override
      public void onEvent(Event<String, Map<String, Object>> event) {
        System.out.println(event.getEventName() + " from " + event.getSource() + ": " + event.getData());
      }
    });
    String message = """
        {"wsEventName":"notification.read.item","message":{"spaceWebNotificationItem":"{\\"userId\\":5,\\"spaceId\\":7}"}}""";
    boolean delivered = context.getBean(EXoContinuationBayeux.class)
                               .receive("browser-1", SpaceWebNotificationWebSocketService.CHANNEL, message);
    System.out.println("Delivered to the channel's subscribers: " + delivered);
  }

  /**
   * Content links: the notes application, whose notes all users may read, saves the links of its note 1
   * (tasks 1 and 2, user mary), then lists them for john and mary: only tasks, which have a link plugin,
   * and only those each takes part in.
   */
  static void contentLinks(ConfigurableApplicationContext context) throws Exception {
    context.getBean(UserACL.class).addAclPlugin("note", (id, username) -> true);
    ContentObject note = new ContentObject("note", "1");
    context.getBean(ContentLinkStorage.class)
           .saveLinkIdentifiers(note, List.of(new ContentLinkIdentifier("task", "1", Locale.ENGLISH),
                                              new ContentLinkIdentifier("task", "2", Locale.ENGLISH),
                                              new ContentLinkIdentifier("user", "mary", Locale.ENGLISH)));
    ContentLinkPluginService plugins = context.getBean(ContentLinkPluginService.class);
    System.out.println("hasPlugin(task): " + plugins.hasPlugin("task") + ", hasPlugin(user): " + plugins.hasPlugin("user"));
    for (String user : List.of("john", "mary")) {
      System.out.println("links of note 1 for " + user + ": " + context.getBean(ContentLinkService.class)
                                                                        .getLinks(note, Locale.ENGLISH, user)
                                                                        .stream()
                                                                        .map(link -> link.getObjectType() + ":" + link.getObjectId() + " " + link.getTitle())
                                                                        .toList());
    }
  }

  /**
   * Portlets: as the portlet container does for john's requests to the notification settings
   * portlet, makes the controller with the program's beans and runs two of its resources, then its
   * view, through the companion's DESCRIPTOR.
   */
  static void notificationSettings(ConfigurableApplicationContext context) throws Exception {
    ControllerDescriptor descriptor = UserNotificationSetting_.DESCRIPTOR;
    Object controller = context.getAutowireCapableBeanFactory().createBean(descriptor.getType());
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    System.out.println(descriptor.getHandler("UserNotificationSetting.saveSetting")
                                 .invoke(controller, Map.of("pluginId", "NewUserPlugin", "channels", "MAIL_CHANNEL", "digest", "Weekly")));
    System.out.println(descriptor.getHandler("UserNotificationSetting.saveActiveStatus")
                                 .invoke(controller, Map.of("channelId", "WEB_CHANNEL", "enable", "false")));
    System.out.println(descriptor.getHandler("UserNotificationSetting.index")
                                 .invoke(controller,
                                         Map.of(),
                                         (UserContext) () -> Locale.ENGLISH,
                                         (ApplicationContext) locale -> ResourceBundle.getBundle("locale.portlet.UserNotificationSetting", locale)));
    ConversationState.setCurrent(null);
  }

  /**
   * Spaces and identities (social core), as the space applications call them: john and mary get
   * their identities, john creates a space needing validation, mary asks to join, john accepts her
   * and makes her a publisher (each step prints mary's committed statuses), then limits the
   * management of the documents access to managers and publishers.
   */
  static void spaces(ConfigurableApplicationContext context) throws Exception {
    IdentityManager identityManager = context.getBean(IdentityManager.class);
    System.out.println("Identities: john " + identityManager.getOrCreateUserIdentity("john").getId() + ", mary "
        + identityManager.getOrCreateUserIdentity("mary").getId());
    Space space = new Space();
    space.setDisplayName("Marketing team");
    space.setDescription("Campaigns, brand and events");
    space.setPrettyName("marketing_team");
    space.setGroupId(SpaceUtils.createGroup(space.getDisplayName(), "john"));
    space.setRegistration("validation");
    space.setVisibility("private");
    space.setManagers(new String[] { "john" });
    space.setMembers(new String[] { "john" });
    space = context.getBean(SpaceStorage.class).saveSpace(space, true);
    System.out.println("Space " + space.getPrettyName() + " (id " + space.getId() + ", group " + space.getGroupId()
        + "): managers " + List.of(space.getManagers()) + ", members " + List.of(space.getMembers()));
    SpaceService spaceService = context.getBean(SpaceService.class);
    SpaceSecurityService spaceSecurityService = context.getBean(SpaceSecurityService.class);
    spaceService.addPendingUser(space, "mary");
    System.out.println("mary asks to join: " + spaceSecurityService.getMemberStatuses(space.getSpaceId(), "mary"));
    spaceService.addMember(space, "mary");
    System.out.println("john accepts her: " + spaceSecurityService.getMemberStatuses(space.getSpaceId(), "mary"));
    spaceService.addPublisher(space, "mary");
    System.out.println("john makes her a publisher: " + spaceSecurityService.getMemberStatuses(space.getSpaceId(), "mary")
        + "; members " + List.of(spaceService.getSpaceById(space.getId()).getMembers()));
    SpaceSecuritySettings settings = spaceSecurityService.updateSettings(space.getSpaceId(),
                                                                         new SpaceSecuritySettings(true, null, null),
                                                                         "john");
    System.out.println("john limits who manages the documents access: mary "
        + spaceSecurityService.canManageDocumentsAccess(space, settings, "mary") + ", demo "
        + spaceSecurityService.canManageDocumentsAccess(space, settings, "demo"));
  }

  /**
   * Activity notifications: john posts in marketing_team an activity mentioning its managers; the
   * notification service renders its mail for mary, who reads in French and in dark mode.
   */
  static void activityMail(ConfigurableApplicationContext context) throws Exception {
    context.getBean(SettingService.class).set(Context.USER.id("mary"), Scope.APPLICATION.id("Portal"), "language", SettingValue.create("fr"));
    context.getBean(BrandingService.class).setDisplayMode("mary", "dark");
    RequestLifeCycle.begin(PortalContainer.getInstance());
    try {
      IdentityManager identityManager = context.getBean(IdentityManager.class);
      ExoSocialActivity activity = new ExoSocialActivity();
      activity.setTitle("<p style=\"color:#000000\">Questions? Ask the @role:manager</p>");
      activity.setPosterId(identityManager.getOrCreateUserIdentity("john").getId());
      context.getBean(ActivityManager.class).saveActivityNoReturn(identityManager.getOrCreateSpaceIdentity("marketing_team"), activity);
      NotificationInfo notification = NotificationInfo.instance().setTo("mary").with(SocialNotificationUtils.ACTIVITY_ID.getKey(), activity.getId());
      System.out.println(context.getBean(DefaultActivityChildPlugin.class).makeContent(new NotificationContext().setNotificationInfo(notification)));
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * Profile properties, as the hosts outside this code call them: the directory's administration
   * saves demo's directory profile, from which demo's identity is made; the profile application
   * creates the position property and demo hides it; the users REST API (EntityBuilder) shows demo's
   * profile to demo, john and root; the portal invites a registrant (a token for the registration
   * screen); the platform's upgrade service runs the two profile upgrades.
   */
  static void profileProperties(ConfigurableApplicationContext context) throws Exception {
    UserProfileImpl directoryProfile = new UserProfileImpl("demo");
    directoryProfile.setAttribute("position", "Product Manager");
    directoryProfile.setAttribute("accountKind", "agent");
    context.getBean(OrganizationService.class).getUserProfileHandler().saveUserProfile(directoryProfile, true);
    IdentityManager identityManager = context.getBean(IdentityManager.class);
    String demoId = identityManager.getOrCreateUserIdentity("demo").getId();
    Profile demo = identityManager.getIdentity(demoId).getProfile();
    System.out.println("demo (identity " + demoId + ") from the directory: position " + demo.getProperty("position")
        + ", accountKind " + demo.getProperty("accountKind"));
    ProfilePropertyService properties = context.getBean(ProfilePropertyService.class);
    ProfilePropertySetting position = new ProfilePropertySetting();
    position.setPropertyName("position");
    position.setPropertyType("text");
    position.setVisible(true);
    position.setActive(true);
    position.setEditable(true);
    position = properties.createPropertySetting(position);
    properties.hidePropertySetting(Long.parseLong(demoId), position.getId());
    System.out.println("demo hides the position (setting " + position.getId() + "): "
        + properties.getHiddenProfilePropertyIds(Long.parseLong(demoId)));
    for (Identity viewer : List.of(new Identity("demo"),
                                   new Identity("john"),
                                   new Identity("root", List.of(new MembershipEntry("/platform/administrators"))))) {
      ConversationState.setCurrent(new ConversationState(viewer));
      ProfileEntity entity = EntityBuilder.buildEntityProfile(demo, null, null);
      System.out.println("demo's profile seen by " + viewer.getUserId() + ": position " + entity.getPosition()
          + ", card's first field \"" + entity.getPrimaryProperty() + "\"");
    }
    ConversationState.setCurrent(null);
    System.out.println("Registration token: "
        + context.getBean(PasswordRecoveryService.class).createToken("registrant@mail.example", "external-registration"));
    context.getBean(HiddenPositionReindexUpgradePlugin.class).processUpgrade("7.2.0", "7.3.0");
    context.getBean(ProfileIndexVisibilityUpgradePlugin.class).processUpgrade("7.2.0", "7.3.0");
    System.out.println("Profile upgrades run");
  }

  /** People suggestions: the relations application records that john and mary are connected. */
  static void connections(ConfigurableApplicationContext context) throws Exception {
    RequestLifeCycle.begin(PortalContainer.getInstance());
    try {
      IdentityManager identityManager = context.getBean(IdentityManager.class);
      var john = identityManager.getOrCreateUserIdentity("john");
      var mary = identityManager.getOrCreateUserIdentity("mary");
      context.getBean(ConnectionDAO.class)
             .create(new ConnectionEntity(Long.parseLong(john.getId()), Long.parseLong(mary.getId()), Relationship.Type.CONFIRMED));
      System.out.println("john and mary: " + context.getBean(RelationshipManager.class).getStatus(john, mary));
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * Profile search, as the people directory calls it (Elasticsearch must be up, see Profile
   * search): the profile application saves john's and mary's position and skills, each profile
   * reindexed as it is saved; the directory's administration makes demo a guest (member of
   * /platform/externals); mary and demo connect. Then the directory searches by name, by skill,
   * offers the skills and positions (demo's hidden position is not), lists the profiles the guest
   * demo sees, and asks the ACL whether demo may view john's and mary's profiles.
   */
  static void profileSearch(ConfigurableApplicationContext context) throws Exception {
    ProfilePropertyService properties = context.getBean(ProfilePropertyService.class);
    ProfilePropertySetting skills = new ProfilePropertySetting();
    skills.setPropertyName("skills");
    skills.setPropertyType("text");
    skills.setVisible(true);
    skills.setActive(true);
    skills.setEditable(true);
    skills.setMultiValued(true);
    properties.createPropertySetting(skills);
    IdentityManager identityManager = context.getBean(IdentityManager.class);
    Map<String, String[]> profiles = Map.of("john", new String[] { "Engineer", "Java, C++" }, "mary", new String[] { "Designer", "Java" });
    profiles.forEach((user, values) -> {
      var identity = identityManager.getOrCreateUserIdentity(user);
      identity.getProfile().setProperty("position", values[0]);
      // a multi-valued property: a list of {"value": …}
      identity.getProfile().setProperty("skills", Stream.of(values[1].split(", ")).map(skill -> Map.of("value", skill)).toList());
      identityManager.updateIdentity(identity);
    });
    OrganizationService directory = context.getBean(OrganizationService.class);
    Group externals = directory.getGroupHandler().createGroupInstance();
    externals.setGroupName("externals");
    directory.getGroupHandler().addChild(directory.getGroupHandler().findGroupById("/platform"), externals, true);
    directory.getMembershipHandler()
             .linkMembership(directory.getUserHandler().findUserByName("demo"),
                             directory.getGroupHandler().findGroupById("/platform/externals"),
                             directory.getMembershipTypeHandler().findMembershipType("member"),
                             true);
    var demo = identityManager.getOrCreateUserIdentity("demo");
    var mary = identityManager.getOrCreateUserIdentity("mary");
    RelationshipManager relationships = context.getBean(RelationshipManager.class);
    relationships.inviteToConnect(mary, demo);
    relationships.confirm(mary, demo);

    ProfileSearchConnector search = context.getBean(ProfileSearchConnector.class);
    try {
      ProfileFilter byName = new ProfileFilter();
      byName.setName("jo");
      System.out.println("name jo: " + search.search(null, byName, null, 0, 10));
      ProfileFilter bySkill = new ProfileFilter();
      bySkill.setDirectoryFilter(new PeopleDirectoryFilter(Map.of("skills", List.of("C++"))));
      System.out.println("skill C++: " + search.search(null, bySkill, null, 0, 10));
      System.out.println("skills offered: " + search.getAttributeValues("skills", true, null, 10) + ", positions offered: "
          + search.getAttributeValues("position", false, null, 10));
      context.getBean(PortalAuthenticationManager.class)
             .authenticate(UsernamePasswordAuthenticationToken.unauthenticated("demo", "demopass"));
      Identity demoSignedIn = context.getBean(UserACL.class).getUserIdentity("demo");
      ProfileFilter asGuest = new ProfileFilter();
      asGuest.setGuestIdentityId(Long.parseLong(demo.getId()));
      asGuest.setViewerSpaceGroupIds(UserAclPlugin.getGuestVisibleGroupIds(demoSignedIn));
      System.out.println("seen by the guest demo: " + search.search(null, asGuest, null, 0, 10) + " (demo " + demo.getId()
          + ", mary " + mary.getId() + ")");
      UserACL userAcl = context.getBean(UserACL.class);
      System.out.println("demo may view john's profile: " + userAcl.hasAccessPermission(UserAclPlugin.OBJECT_TYPE, "john", "demo")
          + ", mary's: " + userAcl.hasAccessPermission(UserAclPlugin.OBJECT_TYPE, "mary", "demo"));
    } catch (IllegalStateException e) {
      System.out.println("Profile search unavailable (" + e.getMessage() + "): start Elasticsearch, see Profile search");
    }
  }

  /**
   * People directory, as its portlet calls it: the page dw/people holds the directory's window
   * people-1, which users view and administrators edit; root and john sign in. The portlet asks their
   * rights, saves and reads the page size, saves the directory's filter (people skilled in Java) and
   * searches it as john (Elasticsearch must be up, see Profile search).
   */
  static void peopleDirectory(ConfigurableApplicationContext context) throws Exception {
    PageKey pageKey = new PageKey(SiteKey.portal("dw"), "people");
    Page page = new Page(pageKey, "People");
    page.getChildren().add(new Application("people-1"));
    page.setAccessPermissions(new String[] { "*:/platform/users" });
    context.getBean(LayoutService.class).save(page);
    for (String user : List.of("root", "john")) {
      context.getBean(PortalAuthenticationManager.class)
             .authenticate(UsernamePasswordAuthenticationToken.unauthenticated(user, user + "pass"));
    }
    PeopleDirectoryService directory = context.getBean(PeopleDirectoryService.class);
    System.out.println("may edit the directory's settings: root " + directory.canEditSettings(pageKey, pageKey.getSite(), "people-1", "root")
        + ", john " + directory.canEditSettings(pageKey, pageKey.getSite(), "people-1", "john") + "; john may view it: "
        + directory.canViewDirectory(pageKey, pageKey.getSite(), "people-1", "john"));
    System.out.println("page size \" 8 \" stored as " + directory.normalizePageSize(" 8 ") + ", none stored reads "
        + directory.getPageSize(null));
    String filter = directory.normalizeAttributeFilter("{\"skills\":[\"Java\",\"Java\"]}");
    System.out.println("directory filter stored as " + filter);
    try {
      for (String query : List.of("", "john")) {
        PeopleDirectoryPage found = directory.search(pageKey, pageKey.getSite(), "people-1", filter, "[]", null, null, query, Map.of(),
                                                     false, "john", 0, directory.getPageSize(null));
        System.out.println("john searches the directory for \"" + query + "\": " + found.size() + " "
            + found.identities().stream().map(identity -> identity.getRemoteId()).toList());
      }
    } catch (IllegalStateException e) {
      System.out.println("People directory search unavailable (" + e.getMessage() + "): start Elasticsearch, see Profile search");
    }
  }

  /**
   * Documents shared with spaces: john stores a plan in the JCR and posts it in marketing_team, which
   * he manages; the activity listener gives the space's members the right to read it.
   */
  static void documentSharing(ConfigurableApplicationContext context) throws Exception {
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    Session session = context.getBean(RepositoryService.class)
                             .getCurrentRepository()
                             .login(new SimpleCredentials("john", new char[0]), "collaboration");
    Node plan = session.getRootNode().addNode("Users", "nt:folder").addNode("john", "nt:folder").addNode("plan.docx", "nt:file");
    session.save();
    IdentityManager identityManager = context.getBean(IdentityManager.class);
    ExoSocialActivity activity = new ExoSocialActivityImpl();
    activity.setTitle("The campaign plan");
    activity.setPosterId(identityManager.getOrCreateUserIdentity("john").getId());
    activity.setTemplateParams(Map.of("id", plan.getIdentifier()));
    context.getBean(ActivityManager.class).saveActivityNoReturn(identityManager.getOrCreateSpaceIdentity("marketing_team"), activity);
    ConversationState.setCurrent(null);
    System.out.println("Permissions on " + plan.getPath() + " after john's activity " + activity.getId() + ": "
        + ((ExtendedNode) plan).getACL().getPermissionEntries());
  }
}
