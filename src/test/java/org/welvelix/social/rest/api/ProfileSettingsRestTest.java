/*
 * Exercises GET /profile/settings with and without the form query parameter, and reads the
 * registration screen's fields. setUp builds a ProfileFormFieldService from container components
 * and registers a ProfileSettingsRest that uses it together with the container's
 * ProfilePropertyService. tearDown unregisters the resource and deletes every id recorded in
 * createdSettingIds. Tests create settings through createSetting, call the endpoint through
 * getSettings and compare the result of names(). The two cache tests change the store behind the
 * caches in two ways: a JPQL update committed in a separate entity manager, and a save through a
 * freshly built ProfileSettingStorage. They then check that the unfiltered list still shows the
 * cached state while the form lists show the store.
 */
package org.welvelix.social.rest.api;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.profileproperty.service.ProfileFormFieldService;
import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;
import io.melbetro.social.security.rest.LoginRest;
import io.melbetro.social.security.rest.model.RegistrationFieldEntity;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.services.rest.impl.ContainerResponse;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.profilelabel.ProfileLabelService;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.rest.entity.ProfilePropertySettingEntity;
import org.welvelix.social.service.test.AbstractResourceTest;
import org.welvelix.web.login.recovery.PasswordRecoveryService;
import org.mockito.Mockito;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Covers the {@code form} filter of {@code GET /profile/settings}.
 */
public class ProfileSettingsRestTest extends AbstractResourceTest {

    /**
     * Container instance; it creates and deletes the test settings and is also handed to the REST
     * resource.
     */
    private ProfilePropertyService   profilePropertyService;

    /**
     * Built by hand in setUp, then shared by the registered resource and by the LoginRest in
     * registrationNames.
     */
    private ProfileFormFieldService  profileFormFieldService;

    // Each test removes the settings it created.
    private List<Long>               createdSettingIds = new ArrayList<>();

    @Override
    public void setUp() throws Exception {
        super.setUp();
        this.profilePropertyService = getContainer().getComponentInstanceOfType(ProfilePropertyService.class);
        // The identity manager comes from the base test class, while the other dependencies are
        // looked up in the container.
        this.profileFormFieldService = new ProfileFormFieldService(getContainer().getComponentInstanceOfType(ProfileSettingStorage.class),
                                                                   getContainer().getComponentInstanceOfType(IdentityStorage.class),
                                                                   identityManager,
                                                                   getContainer().getComponentInstanceOfType(AccountKindService.class));

        // The resource must be registered before any service("GET", ...) call; tearDown removes it
        // again.
        registry(new ProfileSettingsRest(this.profilePropertyService, this.profileFormFieldService));
    }

    @Override
    public void tearDown() throws Exception {
        removeResource(ProfileSettingsRest.class);
        // The deletions run in a fresh transaction after the resource is gone.
        restartTransaction();
        // Removes the settings added by the tests.
        for (Long id : createdSettingIds) {
            // Ids saved through the standalone storage are also deleted here through the service.
            profilePropertyService.deleteProfilePropertySetting(id);
        }
        super.tearDown();
    }

    public void testTheSettingsAnswerCarriesTheNamesNoFormLists() throws Exception {
        startSessionAs("root");

        // An empty query string means no form filter.
        ContainerResponse response = service("GET", getURLResource("profile/settings"), "", null, null);
        assertEquals(200, response.getStatus());

        @SuppressWarnings("unchecked")
        Map<String, List<?>> answer = (Map<String, List<?>>) response.getEntity();
        // Even without a filter, the answer must expose the unlistableProperties list exactly as
        // the utility constant defines it.
        assertEquals(ProfilePropertyValueUtil.UNLISTABLE_NAMES, answer.get("unlistableProperties"));
    }

    public void testTheAccountFormListsOnlyItsAttributes() throws Exception {
        // Only the first setting is listed on the account form, so the filtered answer must drop
        // the second.
        createSetting("formListed", true);
        createSetting("formNotListed", false);
        startSessionAs("root");

        Map<String, List<?>> filteredAnswer = getSettings("?form=account");

        assertEquals(List.of("formListed"), names(filteredAnswer));
        assertEquals(ProfilePropertyValueUtil.UNLISTABLE_NAMES, filteredAnswer.get("unlistableProperties"));
        // Only the key's presence is checked, not its content.
        assertTrue(filteredAnswer.containsKey("unHiddenableProperties"));

        // Without the filter, both settings come back, whatever their account-form flag.
        List<String> allNames = names(getSettings(""));
        assertTrue(allNames.containsAll(List.of("formListed", "formNotListed")));
    }

    public void testAnotherFormIsRefused() throws Exception {
        startSessionAs("root");

        // Each case must be refused with 400: another form name, the right name in a different
        // case, and an empty value. The form is passed as the assertion message to show which case
        // failed.
        for (String form : List.of("registration", "Account", "")) {
            ContainerResponse response = service("GET", getURLResource("profile/settings?form=" + form), "", null, null);
            assertEquals(form, 400, response.getStatus());
        }
    }

    public void testTheAccountFormListFollowsTheStoreWhileTheCachesHoldThePreviousState() throws Exception {
        // Created through the service, so the following unfiltered read can cache it.
        Long switchedOffId = createSetting("formSwitchedOff", true);
        startSessionAs("root");
        // Warms up the caches.
        assertTrue(names(getSettings("")).contains("formSwitchedOff"));

        // The test transaction is restarted before another entity manager touches the same row.
        restartTransaction();
        // Switches the setting off in the store only, behind the caches.
        commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.listedOnAccountForm = false WHERE s.id = "
            + switchedOffId);
        // ...and creates another one that only the store holds.
        ProfileSettingStorage storeOnly = new ProfileSettingStorage(getContainer().getComponentInstanceOfType(ProfilePropertySettingDAO.class),
                                                                    getContainer().getComponentInstanceOfType(ProfilePropertyOptionDAO.class));
        // The second argument is passed as true unchanged; the id is recorded so tearDown deletes
        // this setting too.
        createdSettingIds.add(storeOnly.saveProfilePropertySetting(newSetting("formStoreOnly", true), true).getId());
        // A new transaction starts so the following reads do not run in the transaction that did
        // the writes.
        restartTransaction();

        // The unfiltered list still comes from the caches.
        List<String> cachedNames = names(getSettings(""));
        // These two checks only hold if the unfiltered path still answers from the state read
        // before the store changed.
        assertTrue("The cached list still holds the switched-off setting", cachedNames.contains("formSwitchedOff"));
        assertFalse("The cached list lacks the setting only the store holds", cachedNames.contains("formStoreOnly"));

        // The account form follows the store.
        assertEquals(List.of("formStoreOnly"), names(getSettings("?form=account")));
    }

    // The same contract, on the registration screen.
    public void testTheRegistrationFormListFollowsTheStoreWhileTheCachesHoldThePreviousState() throws Exception {
        // Listed on the registration screen but not on the account form.
        Long switchedOffId = createSetting("formRegSwitchedOff", false, true);
        startSessionAs("root");
        // Warms up the caches.
        assertTrue(names(getSettings("")).contains("formRegSwitchedOff"));

        restartTransaction();
        // Switches the setting off in the store only, behind the caches.
        commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.listedOnRegistration = false WHERE s.id = "
            + switchedOffId);
        // ...and creates another one that only the store holds.
        ProfileSettingStorage storeOnly = new ProfileSettingStorage(getContainer().getComponentInstanceOfType(ProfilePropertySettingDAO.class),
                                                                    getContainer().getComponentInstanceOfType(ProfilePropertyOptionDAO.class));
        createdSettingIds.add(storeOnly.saveProfilePropertySetting(newSetting("formRegStoreOnly", false, true), true).getId());
        restartTransaction();

        // The unfiltered list must still show the cached state, exactly as in the account-form
        // test.
        List<String> cachedNames = names(getSettings(""));
        assertTrue("The cached list still holds the switched-off setting", cachedNames.contains("formRegSwitchedOff"));
        assertFalse("The cached list lacks the setting only the store holds", cachedNames.contains("formRegStoreOnly"));

        // The registration screen drops the switched-off setting and shows the store-only one, so
        // it reads the store.
        assertEquals(List.of("formRegStoreOnly"), registrationNames());
    }

    private Map<String, List<?>> getSettings(String query) throws Exception {
        ContainerResponse response = service("GET", getURLResource("profile/settings" + query), "", null, null);
        // The response entity is used as the failure message, so a non-200 status shows the body.
        assertEquals(String.valueOf(response.getEntity()), 200, response.getStatus());
        // Unchecked cast; the values are used as ProfilePropertySettingEntity lists by names().
        return (Map<String, List<?>>) response.getEntity();
    }

    // Only the "form"-prefixed attributes are kept: other settings can exist.
    private List<String> names(Map<String, List<?>> answer) {
        // Order follows the answer's list, which matters for the List.of comparisons. A setting
        // named without the prefix would silently vanish from every check.
        return answer.get("settings")
                     .stream()
                     .map(setting -> ((ProfilePropertySettingEntity) setting).getPropertyName())
                     .filter(name -> name.startsWith("form"))
                     .toList();
    }

    // Reads the registration screen's fields through a verified token.
    private List<String> registrationNames() {
        // Only the token "formToken" with purpose "external-registration" is verified; any other
        // pair gets the mock's default answer.
        PasswordRecoveryService passwordRecoveryService = Mockito.mock(PasswordRecoveryService.class);
        Mockito.when(passwordRecoveryService.verifyToken("formToken", "external-registration")).thenReturn("registrant@mail.example");

        LoginRest loginRest = new LoginRest();
        // The fields are set by name through reflection, so renaming a field in LoginRest breaks
        // this helper at run time.
        ReflectionTestUtils.setField(loginRest, "passwordRecoveryService", passwordRecoveryService);
        ReflectionTestUtils.setField(loginRest, "profileFormFieldService", profileFormFieldService);
        ReflectionTestUtils.setField(loginRest, "profileLabelService", getContainer().getComponentInstanceOfType(ProfileLabelService.class));
        // A bare mock request is enough here; the token is the argument that matters.
        ResponseEntity<List<RegistrationFieldEntity>> response = loginRest.getRegistrationFields(new MockHttpServletRequest(), "formToken");
        assertEquals(200, response.getStatusCode().value());
        // Same "form" prefix filter as names(), applied to the registration field records.
        return response.getBody().stream().map(RegistrationFieldEntity::propertyName).filter(name -> name.startsWith("form")).toList();
    }

    /**
     * Leaves the setting off the registration screen.
     */
    private Long createSetting(String name, boolean listedOnAccountForm) throws Exception {
        return createSetting(name, listedOnAccountForm, false);
    }

    private Long createSetting(String name, boolean listedOnAccountForm, boolean listedOnRegistration) throws Exception {
        // The id is recorded so tearDown deletes the setting even if an assertion fails later.
        Long id = profilePropertyService.createPropertySetting(newSetting(name, listedOnAccountForm, listedOnRegistration)).getId();
        createdSettingIds.add(id);
        return id;
    }

    private ProfilePropertySetting newSetting(String name, boolean listedOnAccountForm) {
        return newSetting(name, listedOnAccountForm, false);
    }

    /**
     * Every test setting is an active, editable, visible text property with order 0; only the name
     * and the two listing flags vary.
     */
    private ProfilePropertySetting newSetting(String name, boolean listedOnAccountForm, boolean listedOnRegistration) {
        ProfilePropertySetting setting = new ProfilePropertySetting();
        setting.setPropertyName(name);
        setting.setPropertyType("text");
        setting.setActive(true);
        setting.setEditable(true);
        setting.setVisible(true);
        setting.setOrder(0L);
        setting.setListedOnAccountForm(listedOnAccountForm);
        setting.setListedOnRegistration(listedOnRegistration);
        return setting;
    }

    // Commits in a separate entity manager, outside of the test transaction.
    private void commitInAnotherEntityManager(String jpql) {
        // The factory is taken from the test's current entity manager, so the new manager works on
        // the same database but commits on its own.
        EntityManager current = getContainer().getComponentInstanceOfType(EntityManagerService.class).getEntityManager();
        EntityManager other = current.getEntityManagerFactory().createEntityManager();
        try {
            other.getTransaction().begin();
            // Exactly one row must match: the setting's id has to be visible to this separate
            // manager, or the update counts zero and the assertion fails.
            assertEquals(1, other.createQuery(jpql).executeUpdate());
            other.getTransaction().commit();
        } finally {
            // Closed in finally, so a failed assertion does not leave the manager open.
            other.close();
        }
    }

}
