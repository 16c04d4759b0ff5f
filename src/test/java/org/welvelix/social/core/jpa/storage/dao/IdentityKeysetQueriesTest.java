/*
 * Tests IdentityDAO's keyset paging queries. Each query takes a provider, an exclusive lower id
 * bound and a limit, and returns matching ids in ascending order; a limit of 0 returns every
 * match. Each test creates entities in several states, records them for cleanup, and checks full
 * results, truncated results and a resumed page. tearDown removes whatever the test recorded.
 */
package org.welvelix.social.core.jpa.storage.dao;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;

public class IdentityKeysetQueriesTest extends AbstractCoreTest {

  private IdentityDAO         identityDAO;

  /**
   * Each entity is recorded right after creation, so a later failing assertion still leaves it to
   * tearDown.
   */
  private List<IdentityEntity> deleteIdentities;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    this.identityDAO = getService(IdentityDAO.class);
    this.deleteIdentities = new ArrayList<>();
  }

  @Override
  public void tearDown() throws Exception {
    for (IdentityEntity identity : deleteIdentities) {
      // Entities already gone are skipped. Properties are cleared and persisted first, then the
      // entity is fetched again so the delete acts on the updated state.
      IdentityEntity stored = identityDAO.find(identity.getId());
      if (stored != null) {
        stored.getProperties().clear();
        identityDAO.update(stored);
        identityDAO.delete(identityDAO.find(identity.getId()));
      }
    }
    super.tearDown();
  }

  /**
   * Expected ids assume ascending creation order. The space identity is excluded by provider and
   * the deleted user by its flag, while the disabled user stays listed.
   */
  public void testGetIdsByProviderAfterId() {
    IdentityEntity user1 = identityDAO.create(createIdentityEntity("organization", "providerKeyset1"));
    deleteIdentities.add(user1);
    IdentityEntity disabledUser = createIdentityEntity("organization", "providerKeyset2");
    disabledUser.setEnabled(false);
    disabledUser = identityDAO.create(disabledUser);
    deleteIdentities.add(disabledUser);
    IdentityEntity space = identityDAO.create(createIdentityEntity("space", "providerKeysetSpace"));
    deleteIdentities.add(space);
    IdentityEntity deletedUser = createIdentityEntity("organization", "providerKeyset3");
    deletedUser.setDeleted(true);
    deletedUser = identityDAO.create(deletedUser);
    deleteIdentities.add(deletedUser);
    IdentityEntity user2 = identityDAO.create(createIdentityEntity("organization", "providerKeyset4"));
    deleteIdentities.add(user2);

    assertEquals(List.of(user1.getId(), disabledUser.getId(), user2.getId()),
                 identityDAO.getIdsByProviderAfterId("organization", user1.getId() - 1, 0));
    assertEquals(List.of(user1.getId(), disabledUser.getId()),
                 identityDAO.getIdsByProviderAfterId("organization", user1.getId() - 1, 2));
    assertEquals(List.of(user2.getId()),
                 identityDAO.getIdsByProviderAfterId("organization", disabledUser.getId(), 0));
  }

  /**
   * Only disabled identities of the provider count: enabledUser is left out by its flag and
   * disabledSpace by its provider.
   */
  public void testGetDisabledIdsByProviderAfterId() {
    IdentityEntity enabledUser = identityDAO.create(createIdentityEntity("organization", "disabledKeyset1"));
    deleteIdentities.add(enabledUser);
    IdentityEntity disabledUser1 = createIdentityEntity("organization", "disabledKeyset2");
    disabledUser1.setEnabled(false);
    disabledUser1 = identityDAO.create(disabledUser1);
    deleteIdentities.add(disabledUser1);
    IdentityEntity disabledUser2 = createIdentityEntity("organization", "disabledKeyset3");
    disabledUser2.setEnabled(false);
    disabledUser2 = identityDAO.create(disabledUser2);
    deleteIdentities.add(disabledUser2);
    IdentityEntity disabledSpace = createIdentityEntity("space", "disabledKeysetSpace");
    disabledSpace.setEnabled(false);
    disabledSpace = identityDAO.create(disabledSpace);
    deleteIdentities.add(disabledSpace);

    List<Long> ids = identityDAO.getDisabledIdsByProviderAfterId("organization", enabledUser.getId() - 1, 0);
    assertEquals(List.of(disabledUser1.getId(), disabledUser2.getId()), ids);
    assertEquals(List.of(disabledUser1.getId()),
                 identityDAO.getDisabledIdsByProviderAfterId("organization", enabledUser.getId() - 1, 1));
    assertEquals(List.of(disabledUser2.getId()),
                 identityDAO.getDisabledIdsByProviderAfterId("organization", disabledUser1.getId(), 0));
  }

  /**
   * Any value under the property key qualifies, whether a plain "HR" or a JSON array text. A
   * different key and the space provider are excluded, and a bound of 0 lies below every id.
   */
  public void testGetIdsHoldingPropertyAfterId() {
    IdentityEntity holder1 = createIdentityEntity("organization", "propertyHolder1");
    holder1.getProperties().put("keyset.department", "HR");
    holder1 = identityDAO.create(holder1);
    deleteIdentities.add(holder1);
    IdentityEntity holder2 = createIdentityEntity("organization", "propertyHolder2");
    holder2.getProperties().put("keyset.department", "[{\"value\":\"HR\"},{\"value\":\"IT\"}]");
    holder2.setEnabled(false); // disabled identities are still listed
    holder2 = identityDAO.create(holder2);
    deleteIdentities.add(holder2);
    IdentityEntity otherProperty = createIdentityEntity("organization", "propertyHolder3");
    otherProperty.getProperties().put("keyset.city", "Tunis");
    otherProperty = identityDAO.create(otherProperty);
    deleteIdentities.add(otherProperty);
    IdentityEntity spaceHolder = createIdentityEntity("space", "propertyHolderSpace");
    spaceHolder.getProperties().put("keyset.department", "HR");
    spaceHolder = identityDAO.create(spaceHolder);
    deleteIdentities.add(spaceHolder);

    assertEquals(List.of(holder1.getId(), holder2.getId()),
                 identityDAO.getIdsHoldingPropertyAfterId("organization", "keyset.department", 0, 0));
    assertEquals(List.of(holder1.getId()),
                 identityDAO.getIdsHoldingPropertyAfterId("organization", "keyset.department", 0, 1));
    assertEquals(List.of(holder2.getId()),
                 identityDAO.getIdsHoldingPropertyAfterId("organization", "keyset.department", holder1.getId(), 0));
    // An unknown property yields an empty list, not null.
    assertEquals(List.of(), identityDAO.getIdsHoldingPropertyAfterId("organization", "keyset.unknown", 0, 0));
  }

  /**
   * Enabled and not deleted by default; tests flip these flags before create.
   */
  private IdentityEntity createIdentityEntity(String providerId, String remoteId) {
    IdentityEntity entity = new IdentityEntity();
    entity.setProviderId(providerId);
    entity.setRemoteId(remoteId);
    entity.setEnabled(true);
    entity.setDeleted(false);
    return entity;
  }

}
