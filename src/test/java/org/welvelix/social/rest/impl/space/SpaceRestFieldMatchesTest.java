package org.welvelix.social.rest.impl.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.search.model.SearchFieldMatch;
import io.melbetro.social.search.model.SearchFieldMatches;

import java.util.List;
import java.util.Map;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.space.SpaceListAccess;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.rest.entity.CollectionEntity;
import org.welvelix.social.rest.entity.DataEntity;
import org.welvelix.social.rest.entity.SpaceEntity;
import org.welvelix.ws.frameworks.json.impl.JsonGeneratorImpl;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Checks that the searched-field matches of a spaces listing are attached to
 * the listed space entities and survive both the entity's own serialization
 * and the JSON writing of {@code JsonGeneratorImpl}.
 */
public class SpaceRestFieldMatchesTest {

  /**
   * Shared by two map entries in the first test. Its fields come out as icon, tooltip, items
   * (label, valueHtml), more and moreLabel, as the assertions below check.
   */
  private final SearchFieldMatches line = new SearchFieldMatches("fa-list",
                                                                 "Form",
                                                                 List.of(new SearchFieldMatch("Code",
                                                                                              "<mark>acme</mark>")),
                                                                 2,
                                                                 "+2 more");

  @Test
  public void onlyTheReturnedSpacesGetTheirLine() throws Exception {
    SpaceListAccess listAccess = mock(SpaceListAccess.class);
    // Keys are space ids as strings. "99" has a match but no entity on this page, so an id with no
    // listed entity must be ignored.
    when(listAccess.getFieldMatches()).thenReturn(Map.of("12", line, "99", line));

    DataEntity returned = new SpaceEntity("12").getDataEntity();
    // Id "13" has no entry in the map, so this entity must stay without a block.
    DataEntity withoutLine = new SpaceEntity("13").getDataEntity();
    CollectionEntity collection = new CollectionEntity(List.of(returned,
                                                               withoutLine),
                                                       "spaces",
                                                       0,
                                                       10);

    // The matches come from the listing only through SpaceListAccess.getFieldMatches(). The
    // entities are filled in place, not replaced.
    SpaceRest.addFieldMatches(collection, listAccess);

    // The block is attached only to the entity whose space was listed
    // ("99" matches but is not part of this result page)
    assertTrue(returned.get("fieldMatches") instanceof DataEntity);
    assertNull(withoutLine.get("fieldMatches"));
    // The listed space entities are kept as they are
    assertEquals(2, collection.getEntities().size());

    // Entity view: the block is rendered by the entity's own serialization
    JSONObject fieldMatches = new JSONObject(returned.toString()).getJSONObject("fieldMatches");
    assertEquals("fa-list", fieldMatches.getString("icon"));
    assertEquals("Form", fieldMatches.getString("tooltip"));
    assertEquals("Code", fieldMatches.getJSONArray("items").getJSONObject(0).getString("label"));
    assertEquals("<mark>acme</mark>",
                 fieldMatches.getJSONArray("items").getJSONObject(0).getString("valueHtml"));
    assertEquals(2, fieldMatches.getInt("more"));
    assertEquals("+2 more", fieldMatches.getString("moreLabel"));
    assertFalse(new JSONObject(withoutLine.toString()).has("fieldMatches"));

    // Writer view: the block is also rendered when the whole collection is
    // written by the JSON generator
    JSONObject written = new JSONObject(new JsonGeneratorImpl().createJsonObjectFromMap(collection).toString());
    JSONObject writtenLine = written.getJSONArray("spaces")
                                    .getJSONObject(0)
                                    .getJSONObject("fieldMatches");
    assertEquals("<mark>acme</mark>",
                 writtenLine.getJSONArray("items").getJSONObject(0).getString("valueHtml"));
    assertEquals("Code", writtenLine.getJSONArray("items").getJSONObject(0).getString("label"));
    assertEquals(2, writtenLine.getInt("more"));
    assertFalse(written.getJSONArray("spaces").getJSONObject(1).has("fieldMatches"));
  }

  /**
   * A plain ListAccess has no getFieldMatches(), so no block may be added, not even an empty one.
   */
  @Test
  public void anotherListingAddsNothing() {
    // The raw mock of the generic ListAccess needs the unchecked suppression.
    @SuppressWarnings("unchecked")
    ListAccess<Space> listAccess = mock(ListAccess.class);
    DataEntity entity = new SpaceEntity("12").getDataEntity();

    SpaceRest.addFieldMatches(new CollectionEntity(List.of(entity), "spaces", 0, 10), listAccess);

    assertNull(entity.get("fieldMatches"));
  }
}
