package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// The backend stand-in serves TLS with the JDK's provider, which fails once Conscrypt is installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerTest extends BackendTestSupport {


    @Test
    public void errorCodeBodyBecomesThoseErrors() {
        Response response = Server.sendRequest(Consts.Methods.QUICK_AUTH, false, "phone", PHONE, "code", "wrong");

        assertFalse(response.isSuccessful());
        assertEquals(Consts.Errors.INCORRECT_CREDENTIALS, response.getError());
        assertTrue(response.containsError(Consts.Errors.INCORRECT_CREDENTIALS));
        // containsError has to tell errors apart: the reported INCORRECT_CREDENTIALS matches,
        // while INVALID_SESSION does not.
        assertFalse(response.containsError(Consts.Errors.INVALID_SESSION));
        assertEquals("Wrong phone or password", Consts.Errors.INCORRECT_CREDENTIALS.getMessage());
    }

    @Test
    public void invalidSessionSignsInAgainAndRetriesOnce() throws Exception {
        User user = loginAndUpdate(PHONE, PASSWORD);
        String oldSession = user.getSession();
        // A count above zero shows that at least one of this courier's sessions was expired, so
        // the request below really starts from a stale session.
        assertTrue(backend.state().expireSessions(PHONE) > 0);

        Response response = Server.sendRequest(Consts.Methods.GET_PROFILE, user);

        // The error goes into the failure message; String.valueOf turns a null error into "null"
        // instead of throwing.
        assertTrue(String.valueOf(response.getError()), response.isSuccessful());
        assertEquals("Wei", response.getJsonObject().getString("user_name"));
        // The same User object now carries a different session: the new one has an owner on the
        // backend, and the old one has none.
        assertNotEquals(oldSession, user.getSession());
        assertNotNull(backend.state().sessionOwner(user.getSession()));
        assertNull(backend.state().sessionOwner(oldSession));
    }
}
