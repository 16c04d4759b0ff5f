/*
 * Tests the identity storage on the program's own wiring and database. One test checks that a
 * space's member list, read through the identity manager, gains a member whose identity is created
 * after the list was first read. The other checks that a profile property holding a list of maps
 * reads back as that list, while a string that merely looks like a list stays a string. Each test
 * calls restartTransaction before it reads, so the reads come from storage and not from the
 * persistence context that did the writes.
 */
package org.welvelix.social.core.storage.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;

/**
 * The identities as the program stores them: the cached lists of space members, and the profile
 * properties read back.
 */
public class CachedIdentityStorageTest extends AbstractCoreTest {

  /**
   * "cachedmember" is a listed member with no identity yet, so the first read gives only john. The
   * second read must then show both names; a list kept from the first read would fail the test.
   */
  public void testASpaceMemberListGainsAMemberWhoseIdentityIsCreatedAfterIt() throws Exception {
    createIdentity("john");
    Space space = new Space();
    space.setDisplayName("cached_members");
    space.setPrettyName("cached_members");
    space.setRegistration(Space.OPEN);
    space.setVisibility(Space.PUBLIC);
    space.setGroupId("/spaces/cached_members");
    space.setUrl("cached_members");
    space.setManagers(new String[] { "john" });
    space.setMembers(new String[] { "john", "cachedmember" });
    space = getService(SpaceStorage.class).saveSpace(space, true);
    // The space is committed before memberNames, and later reads start from a fresh persistence
    // context.
    restartTransaction();
    assertEquals(Set.of("john"), memberNames(space));

    identityManager.getOrCreateUserIdentity("cachedmember");

    assertEquals(Set.of("john", "cachedmember"), memberNames(space));
  }

  public void testAMultiValuedPropertyIsReadBackAsItsList() {
    Identity identity = identityManager.getOrCreateUserIdentity("skilleduser");
    List<Map<String, String>> skills = List.of(Map.of("value", "Java"), Map.of("value", "C++"));
    identity.getProfile().setProperty("skills", skills);
    // "[draft]" starts and ends with brackets, so this checks that a plain string shaped like a
    // list is not turned into a list when it is read back.
    identity.getProfile().setProperty("position", "[draft]");
    identityManager.updateIdentity(identity);
    restartTransaction();

    Identity read = identityManager.getIdentity(identity.getId());
    assertEquals(skills, read.getProfile().getProperty("skills"));
    assertEquals("[draft]", read.getProfile().getProperty("position"));
  }

  /**
   * Loads the first page of MEMBER identities, at most 10, with an empty ProfileFilter, and keeps
   * their remote ids, which are the user names. A Set makes the order of the page irrelevant.
   */
  private Set<String> memberNames(Space space) throws Exception {
    return Arrays.stream(identityManager.getSpaceIdentityByProfileFilter(space,
                                                                         new ProfileFilter(),
                                                                         SpaceMemberFilterListAccess.Type.MEMBER,
                                                                         true)
                                        .load(0, 10))
                 .map(Identity::getRemoteId)
                 .collect(Collectors.toSet());
  }
}
