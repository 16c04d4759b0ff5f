/*
 * Integration tests that start the whole Spring Boot application on a random port and drive its
 * REST endpoints through java.net.http, signing in with Basic credentials. Most calls go through
 * send, which builds on request; the attachment test calls request directly so it can reuse a
 * builder and read raw bytes. Several tests also use autowired services against the same running
 * context, either to seed data (an attachment, a space, hide settings) or to read a result back (a
 * saved setting). Because that context and its data stay alive across test methods and no order
 * among them is set, the hidden-application tests each end by showing the link again.
 */
package io.melbetro.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.hidden.service.HiddenApplicationService;
import io.melbetro.social.usercard.service.UserCardSettingServiceImpl;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.junit4.SpringRunner;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;

/**
 * The jobs as a user meets them: the program started on a free port, called over HTTP with the
 * users of the stand-in organization directory.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SocialApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public class SocialApplicationTest {

  /**
   * Credentials are kept in user:password form, which request Base64-encodes into the
   * Authorization header.
   */
  private static final String JOHN = "john:johnpass";

  /**
   * Used wherever an administrator right is needed: the user card save answers 403 for JOHN but
   * 200 for ROOT.
   */
  private static final String ROOT = "root:rootpass";

  private final HttpClient    client = HttpClient.newHttpClient();

  /**
   * Set by Spring once the server is listening, and request builds every URI from it.
   */
  @LocalServerPort
  private int                 port;

  @Autowired
  private SettingService      settingService;

  @Autowired
  private AttachmentService   attachmentService;

  @Autowired
  private HiddenApplicationService hiddenApplicationService;

  @Autowired
  private SpaceStorage             spaceStorage;

  @Test
  public void aHomePageIsSavedOnlyWhenItIsAPathOfThisServer() throws Exception {
    // The home value travels as a plain-text body; a path on this server is saved, while an
    // absolute URL to another host gets 400 with the message key in the body.
    assertEquals(200, send(JOHN, "PUT", "/navigation/settings/home", "/portal/s/12", "text/plain").statusCode());
    HttpResponse<String> refused = send(JOHN, "PUT", "/navigation/settings/home", "https://elsewhere.example/", "text/plain");
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("navigation.home.invalidUri"));
  }

  @Test
  public void aChangesReminderIsAcknowledgedPerUser() throws Exception {
    // A PUT with no body records the acknowledgement, and the two reads below show it is kept per
    // user: john reads true while mary still reads false.
    assertEquals(200, send(JOHN, "PUT", "/changes-reminder/spaces-tree", null, null).statusCode());
    assertEquals("true", send(JOHN, "GET", "/changes-reminder/spaces-tree", null, null).body());
    assertEquals("false", send("mary:marypass", "GET", "/changes-reminder/spaces-tree", null, null).body());
    // An ill-formed reminder name such as Bad_Name is refused with 400.
    assertEquals(400, send(JOHN, "GET", "/changes-reminder/Bad_Name", null, null).statusCode());
  }

  @Test
  public void theUserCardIsSavedByAnAdministratorOnly() throws Exception {
    // The closing delimiter sits on the content line, so the string has no trailing newline;
    // displayedPhone is sent as JSON null.
    String card = """
        {"firstField":"position","secondField":"team","thirdField":"city","displayedPhone":null,"displayedEmail":"workEmail"}""";
    assertEquals(403, send(JOHN, "PUT", "/user-card/settings", card, "application/json").statusCode());
    assertEquals(200, send(ROOT, "PUT", "/user-card/settings", card, "application/json").statusCode());
    // Reading the setting back in the global context shows the PUT stored secondField under the
    // key UserCardSecondFieldSetting.
    assertEquals("team",
                 settingService.get(Context.GLOBAL, UserCardSettingServiceImpl.USER_CARD_SCOPE, "UserCardSecondFieldSetting")
                               .getValue());
  }

  @Test
  public void organizationalChartSettingsAreSaved() throws Exception {
    String settings = "{\"centerUser\":\"12\",\"hasHeaderTitle\":true}";
    assertEquals(200, send(ROOT, "PUT", "/organizational-chart/125/settings", settings, "application/json").statusCode());
  }

  @Test
  public void aCallWithoutCredentialsIsRefused() throws Exception {
    // Both a missing Authorization header and a wrong password get 403. A signed-in user who lacks
    // access gets 401 in the attachment and activity tests.
    assertEquals(403, send(null, "GET", "/changes-reminder/spaces-tree", null, null).statusCode());
    assertEquals(403, send("john:wrong", "GET", "/changes-reminder/spaces-tree", null, null).statusCode());
  }

  @Test
  public void anAttachmentIsDownloadedWholeOrByRange() throws Exception {
    // The buffer is 1000 zero bytes with bytes 100 to 199 set to 7, so a range read at the wrong
    // offset fails the comparison.
    byte[] content = new byte[1000];
    Arrays.fill(content, 100, 200, (byte) 7);
    // The attachment is saved directly as john, skipping HTTP, and the returned id completes the
    // download path.
    String fileId = attachmentService.saveAttachment("contentBlock", "test", "video.mp4", "video/mp4",
                                                     new ByteArrayInputStream(content), false, new Identity("john"))
                                     .id();
    String uri = "/rest/v1/social/attachments/contentBlock/test/" + fileId;
    // The builder is reused: the whole download is built first, then the Range header is added to
    // the same builder.
    HttpRequest.Builder request = request(JOHN, uri);
    HttpResponse<byte[]> whole = client.send(request.build(), BodyHandlers.ofByteArray());
    assertEquals(200, whole.statusCode());
    assertArrayEquals(content, whole.body());
    // HTTP byte ranges include their end, so bytes=100-199 is 100 bytes, matching copyOfRange(100,
    // 200), which excludes its end; a partial answer is 206.
    HttpResponse<byte[]> range = client.send(request.header("Range", "bytes=100-199").build(), BodyHandlers.ofByteArray());
    assertEquals(206, range.statusCode());
    assertArrayEquals(Arrays.copyOfRange(content, 100, 200), range.body());
    // Mary is signed in but is not the saver, and she is refused with 401; her body is discarded.
    assertEquals(401, client.send(request("mary:marypass", uri).build(), BodyHandlers.discarding()).statusCode());
  }

  @Test
  public void aHiddenApplicationIsListedUntilShownAgain() throws Exception {
    assertEquals(204, send(JOHN, "PUT", "/hidden-applications/links/Untitled-1-abc", null, null).statusCode());
    // With lang=fr the site label comes back in French.
    HttpResponse<String> list = send(JOHN, "GET", "/hidden-applications?lang=fr", null, null);
    assertTrue(list.body().contains("\"pageTitle\":\"Overview\""));
    assertTrue(list.body().contains("\"siteLabel\":\"Espace de travail\""));
    // Two other outcomes are told apart: 400 for Untitled-2-def and 404 for an unknown link.
    assertEquals(400, send(JOHN, "PUT", "/hidden-applications/links/Untitled-2-def", null, null).statusCode());
    assertEquals(404, send(JOHN, "PUT", "/hidden-applications/links/Untitled-9-xyz", null, null).statusCode());
    assertEquals(204, send(JOHN, "DELETE", "/hidden-applications/links/Untitled-1-abc", null, null).statusCode());
    // After the DELETE the list is an empty JSON array, so the link is shown again.
    assertEquals("[]", send(JOHN, "GET", "/hidden-applications", null, null).body());
  }

  @Test
  public void disallowingToHideClearsTheChoicesThatACopyMade() throws Exception {
    // John hides the source link over HTTP first, so the copy below has a choice to carry over.
    assertEquals(204, send(JOHN, "PUT", "/hidden-applications/links/Untitled-1-abc", null, null).statusCode());
    hiddenApplicationService.setHideAllowed("links", "Untitled-2-def", true);
    hiddenApplicationService.copyHiddenChoices("links", "Untitled-1-abc", "Untitled-2-def");
    assertTrue(hiddenApplicationService.isHidden("links", "Untitled-2-def", "john"));
    // Withdrawing the allowance on the target clears john's copied choice there, while the source
    // keeps its own choice.
    hiddenApplicationService.setHideAllowed("links", "Untitled-2-def", false);
    assertFalse(hiddenApplicationService.isHidden("links", "Untitled-2-def", "john"));
    assertTrue(hiddenApplicationService.isHidden("links", "Untitled-1-abc", "john"));
    // The link is shown again so the shared application state does not leak into other tests.
    hiddenApplicationService.show("links", "Untitled-1-abc", "john");
  }

  @Test
  public void anActivityPostedInASpaceIsListedInItsStream() throws Exception {
    // The space exists only in memory until saveSpace. Its generated id goes into the activities
    // path, with john as the only manager and member.
    Space space = new Space();
    space.setPrettyName("activity_team");
    space.setVisibility("private");
    space.setManagers(new String[] { "john" });
    space.setMembers(new String[] { "john" });
    String activities = "/rest/v1/social/spaces/" + spaceStorage.saveSpace(space, true).getId() + "/activities";
    assertEquals(200, send(JOHN, "POST", activities, "{\"title\":\"Kick-off\"}", "application/json").statusCode());
    // Demo is not in the space and is refused with 401 when posting.
    assertEquals(401, send("demo:demopass", "POST", activities, "{\"title\":\"Hello\"}", "application/json").statusCode());
    // returnSize=true adds a size field, which is 1 here, so demo's refused post left nothing
    // behind.
    JSONObject stream = new JSONObject(send(JOHN, "GET", activities + "?returnSize=true", null, null).body());
    assertEquals(1, stream.getInt("size"));
    assertEquals("Kick-off", stream.getJSONArray("activities").getJSONObject(0).getString("title"));
  }

  @Test
  public void peopleAreSuggestedByNameToTheSignedInUser() throws Exception {
    // The path ends with nameToSearch=, so each call appends the search text followed by the
    // currentUser parameter.
    String suggest = "/rest/social/people/suggest.json?typeOfRelation=user_to_invite&nameToSearch=";
    // mary's first call gives her an identity
    assertEquals(200, send("mary:marypass", "GET", suggest + "x&currentUser=mary", null, null).statusCode());
    // The search text MAR is uppercase yet finds mary.
    HttpResponse<String> suggestions = send(JOHN, "GET", suggest + "MAR&currentUser=root", null, null);
    // orElse("") turns a missing header into a failed assertion instead of an exception.
    assertTrue(suggestions.headers().firstValue("Cache-Control").orElse("").contains("no-store"));
    assertEquals("mary", new JSONObject(suggestions.body()).getJSONArray("options").getJSONObject(0).getString("value"));
    // Exactly one option comes back, so no other user matches MAR.
    assertEquals(1, new JSONObject(suggestions.body()).getJSONArray("options").length());
  }

  private HttpResponse<String> send(String credentials, String method, String path, String body, String type) throws Exception {
    // A null body becomes noBody, so GET, DELETE and body-less PUT calls all pass through this one
    // helper.
    HttpRequest.Builder request = request(credentials, path).method(method,
                                                                     body == null ? BodyPublishers.noBody()
                                                                                  : BodyPublishers.ofString(body));
    if (type != null) {
      request.header("Content-Type", type);
    }
    // Bodies are read as text; the byte-level download test calls request directly instead.
    return client.send(request.build(), BodyHandlers.ofString());
  }

  private HttpRequest.Builder request(String credentials, String path) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    if (credentials != null) {
      // The Basic scheme sends Base64 of user:password. With null credentials no header is sent,
      // which is the anonymous case checked at aCallWithoutCredentialsIsRefused.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
    }
    return request;
  }
}
