/*
 * Stand-in for the courier service's Stripe Connect link (part of the backend stand-in,
 * Backend.java). After the courier signs in to Stripe in the app's web view, Stripe redirects with
 * an authorization code ("ac_..."), which the app posts to add-stripe-account; the service trades
 * it for the courier's connected account id and keeps that in the profile ("stripe_account_id").
 * Here the trade is done locally: each well-formed code is taken once and yields a new account id.
 * Every method runs under the State's lock.
 */
package com.zenberel.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Stripe {

    static final int INVALID_CODE = 16;
    private static final Pattern CODE = Pattern.compile("ac_[A-Za-z0-9]{8,}");

    private final State state;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> usedCodes = new HashSet<String>();

    Stripe(State state) {
        this.state = state;
    }

    /** add-stripe-account: trades the code for a connected account id kept in the profile. */
    JSONObject addAccount(int courierId, String code) throws JSONException {
        synchronized (state) {
            if (code == null || !CODE.matcher(code).matches()) {
                throw new State.ApiError(INVALID_CODE, "Not a Stripe authorization code");
            }
            if (!usedCodes.add(code)) {
                throw new State.ApiError(INVALID_CODE, "This authorization code has already been used");
            }
            String account = "acct_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            state.courierRecord(courierId).getJSONObject("profile").put("stripe_account_id", account);
            return new JSONObject().put("result", true).put("stripe_account_id", account);
        }
    }
}
