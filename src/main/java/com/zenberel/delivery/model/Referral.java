package com.zenberel.delivery.model;

import com.zenberel.utils.ParseUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person the courier invited, one item of the profile's "referrals" array.
 */
public class Referral implements Serializable {
    private static final long serialVersionUID = 1L;

    private String email;
    private String phone;
    private Status status;

    /**
     * email and phone may be absent or null. status is an int code; a missing or unknown code
     * gives UNKNOWN.
     */
    public Referral(JSONObject obj) throws JSONException {
        email = obj.isNull("email") ? null : ParseUtils.objToStr(obj.get("email"));
        phone = obj.isNull("phone") ? null : ParseUtils.objToStr(obj.get("phone"));
        status = obj.isNull("status") ? Status.UNKNOWN : Status.fromCode(ParseUtils.objToInt(obj.get("status")));
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Server codes 0 to 3 follow the invitee's progress: invited, registered, approved, and done
     * with the orders the invitation asks for.
     */
    public enum Status {
        NOT_REGISTERED(0),
        REGISTERED(1),
        APPROVED(2),
        COMPLETE(3),
        UNKNOWN(-1);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
