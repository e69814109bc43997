/*
 * Maps each registration field to the name sent to the server and to whether it is text or an
 * image. RegistrationBuilder uses this to validate values and to choose between a request
 * parameter and a bitmap part.
 */
package com.zenberel.delivery.model.registration;

public enum RegistrationParam {
    PHONE("phone", ParamType.TEXT),
    CODE("code", ParamType.TEXT),
    SESSION("session", ParamType.TEXT),
    SURNAME("user_surname", ParamType.TEXT),
    MIDDLE_NAME("user_middlename", ParamType.TEXT),
    NAME("user_name", ParamType.TEXT),
    /**
     * Image constants are sent as bitmap parts under their names, so FACE_PHOTO becomes the part
     * "picture3".
     */
    FACE_PHOTO("picture3", ParamType.IMAGE),
    PASSPORT_SERIES_NUMBER("passport_number", ParamType.TEXT),
    PASSPORT_PHOTO1("picture1", ParamType.IMAGE),
    PASSPORT_PHOTO2("picture2", ParamType.IMAGE),
    EMAIL("email", ParamType.TEXT),
    BIRTH_DATE("date_of_birth", ParamType.TEXT),
    TRANSPORT_TYPE("have_auto", ParamType.TEXT),
    EMERGENCY_CONTACT_PERSON("emergency_contact_person", ParamType.TEXT),
    EMERGENCY_CONTACT_PHONE("emergency_contact_phone", ParamType.TEXT),

    /**
     * These fields follow the same rule: each value must match the declared type, or setParam
     * throws.
     */
    CURP_NUMBER("curp_number", ParamType.TEXT),
    VOTER_ID_CARD_FRONT_PHOTO("voter_id_card_front_photo", ParamType.IMAGE),
    VOTER_ID_CARD_BACK_PHOTO("voter_id_card_back_photo", ParamType.IMAGE),
    DRIVING_LICENSE_NUMBER("driving_license_number", ParamType.TEXT),
    DRIVING_LICENSE_PHOTO("driving_license_photo", ParamType.IMAGE),
    ADDRESS_CONFIRMATION_PHOTO("address_confirmation_photo", ParamType.IMAGE),
    BANK_ID("bank_id", ParamType.TEXT),
    BANK_ACCOUNT_NUMBER("bank_account_number", ParamType.TEXT),
    BANK_ACCOUNT_HOLDER_NAME("bank_account_holder_name", ParamType.TEXT);

    /**
     * Wire name used as the request parameter or part name.
     */
    private String paramName;
    private ParamType paramType;

    RegistrationParam(String paramName, ParamType paramType) {
        this.paramName = paramName;
        this.paramType = paramType;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public String getParamName() {
        return paramName;
    }
}
