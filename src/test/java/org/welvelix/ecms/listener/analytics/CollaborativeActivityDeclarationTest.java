/*
 * Reads the collaborative-activity declaration JSON from the classpath with Jackson and pins its
 * content: the modules, the exact ordered list of counted operations, the absence of three
 * optional keys, and the help label keys. Two of the counted operations are names the document
 * listener test expects, so renaming either side breaks one of the tests.
 */
package org.welvelix.ecms.listener.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import tools.jackson.databind.ObjectMapper;

public class CollaborativeActivityDeclarationTest {

  private static final String DECLARATION_FILE = "analytics-collaborative-activities.json";

  @Test
  public void theDeclarationCountsTheDocumentActions() throws IOException {
    Map<String, Object> declaration;
    // getResourceAsStream returns null when the file is absent, so the assertNotNull fails with a
    // clear message before readValue is reached.
    try (InputStream content = getClass().getClassLoader().getResourceAsStream(DECLARATION_FILE)) {
      assertNotNull("the declaration ships at the root of ecms-social-integration, which lands in /lib", content);
      declaration = new ObjectMapper().readValue(content, Map.class);
    }

    assertEquals(List.of("Drive", "documents"), declaration.get("modules"));

    // List equality compares order, so reordering the operations in the JSON fails this assertion.
    assertEquals(List.of("fileUpdated", "documentUploadedNewApp", "documentCreated"), declaration.get("operations"));
    assertFalse("an upload in the old explorer is not declared",
                ((List<?>) declaration.get("operations")).contains("documentUploadedOldApp"));

    assertFalse(declaration.containsKey("legacyOperations"));
    assertFalse(declaration.containsKey("excludedActivityTypes"));
    assertFalse(declaration.containsKey("browserOperations"));

    // readValue into a raw Map holds nested JSON objects as maps, hence the unchecked cast.
    @SuppressWarnings("unchecked")
    Map<String, Object> labels = (Map<String, Object>) declaration.get("labels");
    assertEquals("ecms.collaborativeActivity.help.title", labels.get("title"));
    assertEquals(List.of("ecms.collaborativeActivity.help.counted"), labels.get("counted"));
  }
}
