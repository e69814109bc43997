package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// The backend stand-in serves TLS with the JDK's provider, which fails once Conscrypt is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest extends BackendTestSupport {


    @Test
    public void phoneAndPasswordMakeTheCourierTheCurrentUserWithTheBackendProfile() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);

        // The expected values are read from the backend's own record for this phone, so the test
        // follows the seeded data instead of repeating it.
        JSONObject profile = backend.state().courier(PHONE).getJSONObject("profile");
        // assertSame: the manager must hold this very instance, not an equal copy.
        assertSame(user, AuthorizationManager.getInstance().getCurrentUser());
        assertNull(user.getLastError());
        assertEquals(PHONE, user.getPhone());
        assertEquals(profile.getString("user_name"), user.getName());
        assertEquals(profile.getString("user_surname"), user.getSurname());
        assertEquals(profile.getString("email"), user.getEmail());
        assertEquals(profile.getString("residential_address"), user.getAddress());
        // Rating is a double, so it is compared within 0.001.
        assertEquals(profile.getDouble("rating"), user.getRating(), 0.001);
        assertEquals(profile.getInt("orders_count"), user.getCompletedOrdersCount());
        assertNotNull(backend.state().sessionOwner(user.getSession()));
    }

    @Test
    public void wrongPasswordGivesIncorrectCredentialsAndNoUser() throws Exception {
        LoginResult result = login(PHONE, "not-the-password");

        // login reports the failure in its result rather than throwing.
        assertEquals(Consts.Errors.INCORRECT_CREDENTIALS, result.error);
        assertNull(AuthorizationManager.getInstance().getCurrentUser());
    }
}
