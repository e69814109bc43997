/*
 * Holds one order recipient: the point and pack ids, the contact person and phone, and whether the
 * pack id is verified. fromJson reads these from the server keys through ParseUtils and passes
 * them to the constructor, which callers can also use directly.
 */
package com.zenberel.delivery.model.findelivery;

import com.zenberel.utils.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Pack {
    private String pointId;
    private String packId;
    private String contactPerson;
    private String contactPhone;
    private boolean packIdVerified;

    public Pack(String pointId, String packId, String contactPerson, String contactPhone, boolean packIdVerified) {
        this.pointId = pointId;
        this.packId = packId;
        this.contactPerson = contactPerson;
        this.contactPhone = contactPhone;
        this.packIdVerified = packIdVerified;
    }

    /**
     * json.get throws JSONException when any of the five keys is absent, so one missing field
     * rejects this recipient and, with it, PackList's whole update.
     */
    public static Pack fromJson(JSONObject json) throws JSONException {
        String pointId = ParseUtils.objToStr(json.get("point_id"));
        String packId = ParseUtils.objToStr(json.get("pack_id"));
        String contactPerson = ParseUtils.objToStr(json.get("contact_person"));
        String contactPhone = ParseUtils.objToStr(json.get("contact_phone"));
        boolean packIdVerified = ParseUtils.objToBoolean(json.get("is_pack_id_verified"));

        return new Pack(pointId, packId, contactPerson, contactPhone, packIdVerified);
    }

    public String getPointId() {
        return pointId;
    }

    public String getPackId() {
        return packId;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public boolean isPackIdVerified() {
        return packIdVerified;
    }
}
