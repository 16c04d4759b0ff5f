/*
 * Checks profile search against a live Elasticsearch server, using documents built by the real
 * indexing connector. Setup stubs the identity manager with five fixture identities. It then
 * creates the index from a classpath settings resource and the indexing connector's mapping, and
 * PUTs one document per identity. Last, it points a search connector at that same index. Each test
 * builds an enrollment/connection filter and compares both the listed ids and the count; the index
 * is deleted once all tests finish.
 */
package org.welvelix.social.core.jpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.search.es.client.ElasticIndexingAuditTrail;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the profile {@link ProfileSearchConnector} against a real Elasticsearch
 * server: five profiles are indexed with the indexing connector's own mapping
 * into a dedicated index, then the "notEnrolled", "enrolled" and
 * "noEnrollmentPossible" enrollment status filters, combined with the
 * connection filter, are checked on both the listed ids and the count.
 */
public class ProfileSearchConnectorElasticsearchIT {

  /**
   * Server base URL, overridable with the system property; every request path is appended to it.
   */
  private static final String ES_URL        = System.getProperty("exo.es.search.server.url", "http://127.0.0.1:9200");

  /**
   * Suffixing the name with the current milliseconds gives each run its own index, so leftovers
   * from an earlier run cannot clash with the creating PUT.
   */
  private static final String INDEX         = "profile_it_" + System.currentTimeMillis();

  /**
   * Reference time for the fixture timestamps; for example NOW - 3600_000L is one hour earlier.
   */
  private static final long   NOW           = System.currentTimeMillis();

  private static final HttpClient HTTP      = HttpClient.newHttpClient();

  /**
   * Ids serve three roles: identity id, Elasticsearch document id and stub key.
   */
  private static final String ALICE_INT     = "1001"; // internal, not enrolled, never connected

  private static final String BOB_EXT       = "1002"; // external, not enrolled, never connected

  private static final String CAROL_EXT     = "1003"; // external, enrolled, never connected

  private static final String DAVE_EXT      = "1004"; // external, not enrolled, connected

  private static final String ERIN_INT      = "1005"; // internal, enrolled and connected

  private static ProfileSearchConnector searchConnector;

  @BeforeClass
  public static void indexProfiles() throws Exception {
    ProfilePropertyService profilePropertyService = mock(ProfilePropertyService.class);
    when(profilePropertyService.getPropertySettings()).thenReturn(Collections.emptyList());

    IdentityManager identityManager = mock(IdentityManager.class);
    UserPermissionService userPermissionService = mock(UserPermissionService.class);
    // Any user id gets an empty permission token list.
    when(userPermissionService.getPermissionTokens(anyString())).thenReturn(Collections.emptyList());

    // Carol enrolled an hour ago, Dave last logged in two hours ago, and Erin enrolled a day ago
    // (86400_000 ms) and logged in an hour ago. Map.of iterates in no fixed order, so indexing
    // order varies between runs.
    Map<String, Identity> identities =
        Map.of(ALICE_INT, identity(ALICE_INT, "alice.int", false, null, null),
               BOB_EXT,   identity(BOB_EXT, "bob.ext", true, null, null),
               CAROL_EXT, identity(CAROL_EXT, "carol.ext", true, NOW - 3600_000L, null),
               DAVE_EXT,  identity(DAVE_EXT, "dave.ext", true, null, NOW - 7200_000L),
               ERIN_INT,  identity(ERIN_INT, "erin.int", false, NOW - 86400_000L, NOW - 3600_000L));
    // getIdentity answers the fixture for each of the five ids; any other id gets Mockito's
    // default null.
    identities.forEach((id, identity) -> when(identityManager.getIdentity(id)).thenReturn(identity));

    // index with the indexing connector's own mapping
    InitParams indexingParams = new InitParams();
    PropertiesParam indexingProperties = new PropertiesParam();
    indexingProperties.setName("constructor.params");
    // Alias and current index both name the test index, so the indexing connector is configured
    // around that single index.
    indexingProperties.setProperty("index_alias", INDEX);
    indexingProperties.setProperty("index_current", INDEX);
    indexingParams.addParam(indexingProperties);
    ProfileIndexingServiceConnector indexingConnector = new ProfileIndexingServiceConnector(indexingParams,
                                                                                            identityManager,
                                                                                            mock(IdentityDAO.class),
                                                                                            mock(ConnectionDAO.class),
                                                                                            profilePropertyService,
                                                                                            mock(TranslationService.class),
                                                                                            mock(UserACL.class),
                                                                                            userPermissionService);
    // One PUT carries both settings and mapping. send fails setup on any status of 300 or more,
    // for example when the mapping is rejected.
    send("PUT", "/" + INDEX, "{\"settings\": " + indexSettings() + ", \"mappings\": " + indexingConnector.getMapping() + "}");
    for (String id : identities.keySet()) {
      String document = indexingConnector.create(id).toJSON();
      // refresh=wait_for holds the response until a refresh has made the document searchable, so
      // the tests need no extra wait after setup.
      send("PUT", "/" + INDEX + "/_doc/" + id + "?refresh=wait_for", document);
    }

    InitParams searchParams = new InitParams();
    PropertiesParam searchProperties = new PropertiesParam();
    searchProperties.setName("constructor.params");
    // The search side reads the index name from the "index" property, matching the name used for
    // indexing above.
    searchProperties.setProperty("index", INDEX);
    searchParams.addParam(searchProperties);
    searchConnector =
                    new ProfileSearchConnector(searchParams, new ElasticSearchingClient(new ElasticIndexingAuditTrail()), profilePropertyService, userPermissionService);
  }

  @AfterClass
  public static void deleteIndex() throws Exception {
    // Removes the per-run index; a failing delete fails the class teardown.
    send("DELETE", "/" + INDEX, null);
  }

  @Test
  public void testNotEnrolledNeverConnectedListsInternalAndExternalAccounts() {
    // Alice and Bob are not enrolled and have no login time. Dave and Erin have a login time, so
    // connected=false leaves them out.
    assertListed(filter("notEnrolled", false), ALICE_INT, BOB_EXT);
  }

  @Test
  public void testEnrolledNeverConnectedListsExternalAccounts() {
    // Erin is also enrolled but has a login time, so only Carol remains.
    assertListed(filter("enrolled", false), CAROL_EXT);
  }

  @Test
  public void testNoEnrollmentPossibleListsTheAccountSignedInWithoutEnrollment() {
    // Dave is the only external profile that has a login time and no enrollment date; a null
    // connected flag adds no connection condition here.
    assertListed(filter("noEnrollmentPossible", null), DAVE_EXT);
  }

  private static void assertListed(ProfileFilter filter, String... expectedIds) {
    // The 0 and 20 arguments leave room well beyond the five fixtures, so no expected id is cut
    // off.
    List<String> listed = searchConnector.search(null, filter, null, 0, 20);
    // Both sides are sorted, so hit order does not affect the result.
    assertEquals(List.of(expectedIds).stream().sorted().toList(), listed.stream().sorted().toList());
    // the count must match the searched page when no limit truncates it
    assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  private static ProfileFilter filter(String enrollmentStatus, Boolean connected) {
    ProfileFilter filter = new ProfileFilter();
    // all fixture profiles share this first name
    filter.setName("itpending");
    // The status strings are passed through unchanged; the test methods show which ids each status
    // is expected to yield.
    filter.setEnrollmentStatus(enrollmentStatus);
    filter.setConnected(connected);
    return filter;
  }

  private static Identity identity(String id,
                                   String username,
                                   boolean external,
                                   Long enrollmentDate,
                                   Long lastLoginTime) {
    // Provider "organization" with the username as remote id.
    Identity identity = new Identity("organization", username);
    identity.setId(id);
    Profile profile = new Profile(identity);
    // Stored capitalised while the filter uses "itpending", so the expected hits depend on the
    // name matching regardless of case.
    profile.setProperty(Profile.FIRST_NAME, "Itpending");
    profile.setProperty(Profile.LAST_NAME, username);
    profile.setProperty(Profile.EMAIL, username + "@example.com");
    // Internal profiles carry no "external" property at all, rather than "false".
    if (external) {
      profile.setProperty("external", "true");
    }
    if (enrollmentDate != null) {
      // Timestamps are stored as decimal strings of epoch milliseconds and omitted when null.
      profile.setProperty("enrollmentDate", String.valueOf(enrollmentDate));
    }
    if (lastLoginTime != null) {
      profile.setProperty("lastLoginTime", String.valueOf(lastLoginTime));
    }
    identity.setProfile(profile);
    return identity;
  }

  // default index settings with a single shard and no replica, sized for a test cluster
  private static String indexSettings() throws IOException {
    // getResourceAsStream returns null for a missing resource, and readAllBytes would then throw
    // NullPointerException.
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader()
                                                            .getResourceAsStream("es-default-index-settings.json")) {
      String json = new String(settings.readAllBytes(), StandardCharsets.UTF_8);
      // Plain textual replacement of placeholder tokens, so any other occurrence of those strings
      // in the JSON would be replaced too.
      return json.replace("shard.number", "1").replace("replica.number", "0").replace("max_regex.length", "1000");
    }
  }

  /**
   * Sends a JSON request and returns the response body. A null body sends none, and any status of
   * 300 or more fails the calling test.
   */
  private static String send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder request =
                                HttpRequest.newBuilder(URI.create(ES_URL + path)).header("Content-Type", "application/json");
    request.method(method,
                   body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // The failure message carries method, path, status and response body for diagnosis.
    assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(),
               response.statusCode() < 300);
    return response.body();
  }

}
