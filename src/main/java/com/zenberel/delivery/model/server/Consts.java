/*
 * Holds the constants the app uses to talk to its server: one full endpoint URL per API call, the
 * numeric error codes the server returns, and the app's own version code. Each Methods constant
 * builds its URL from getBaseUrl() once, when the enum class is first initialized, and keeps it in
 * a final field. So the region and build settings at that moment fix every endpoint for the rest
 * of the process. Errors turns a numeric code into a constant through fromCode and can carry a
 * message. APP_VERSION is read once in a static initializer, with a fallback if the lookup fails.
 */
package com.zenberel.delivery.model.server;

import android.content.Context;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.MyBuildConfig;
import com.zenberel.delivery.model.Region;

/**
 * Only static members and nested enums are declared here, and the class is abstract, so it is
 * never instantiated directly.
 */
public abstract class Consts {
    public static final String API_VERSION = "1.21";

    public static final String DEFAULT_API_URL = "https://api.example/";
    /**
     * The %s receives a root URL, and "api/" is appended straight after it with no separator. The
     * root must therefore end in a slash: a root "R/" becomes "R/api/".
     */
    public static final String BASE_URL_PATTERN = "%sapi/";

    /**
     * Each constant's URL is the base URL plus a path segment, concatenated when the constructor
     * argument is evaluated. Changing the current region after Methods has been touched does not
     * change any URL here, because the url field is final.
     */
    public static enum Methods {
        AUTHORIZATION(getBaseUrl() + "auth"),
        REGISTRATION(getBaseUrl() + "reg"),
        RESTORE_PASSWORD(getBaseUrl() + "restore-password"),
        GET_CAPTCHA(getBaseUrl() + "captcha"),
        GET_AVAILABLE_ORDERS(getBaseUrl() + "orders-enable"),
        GET_ACTIVE_ORDERS(getBaseUrl() + "orders-active"),
        GET_COMPLETED_ORDERS(getBaseUrl() + "orders-finished"),
        GET_ACCEPTED_ORDERS(getBaseUrl() + "orders-accepted"),
        CHANGE_PROFILE(getBaseUrl() + "profile-change-info"),
        GET_PROFILE(getBaseUrl() + "profile-info"),
        SET_STATUS(getBaseUrl() + "status-set"),
        GET_STATUS(getBaseUrl() + "user-status"),
        UPLOAD_FACE_PHOTO(getBaseUrl() + "profile-photos"),
        UPLOAD_PASSPORT_PAGE1_PHOTO(getBaseUrl() + "profile-first-passport-page"),
        UPLOAD_PASSPORT_PAGE2_PHOTO(getBaseUrl() + "profile-second-passport-page"),
        UPLOAD_STUDENT_ID_PHOTO(getBaseUrl() + "profile-student-card"),
        UPLOAD_DRIVER_LICENSE(getBaseUrl() + "profile-driving-license"),
        UPLOAD_SNILS_PHOTO(getBaseUrl() + "profile-snils-photo"),
        UPLOAD_INN_PHOTO(getBaseUrl() + "profile-inn-photo"),
        UPLOAD_SELFIE_PHOTO(getBaseUrl() + "profile-selfie-photo"),
        UPLOAD_OGRN_PHOTO(getBaseUrl() + "profile-ogrn-photo"),
        UPLOAD_RESIDENTIAL_ADDRESS_PHOTO(getBaseUrl() + "profile-residential-address-photo"),
        UPLOAD_REQUISITE_FILE(getBaseUrl() + "upload-requisite-file"),
        GET_OUTBOX(getBaseUrl() + "messages-outbox"),
        GET_INBOX(getBaseUrl() + "messages-inbox"),
        SEND_MESSAGE(getBaseUrl() + "message-send"),
        SET_LAST_READ_MESSAGE_ID(getBaseUrl() + "set-last-read-message-id"),
        SEND_GCM_TOKEN(getBaseUrl() + "token-send"),
        COURIER_REJECT(getBaseUrl() + "courier-reject"),
        COURIER_ACCEPT(getBaseUrl() + "courier-acept"),
        COURIER_CHECKIN(getBaseUrl() + "courier-checkin"),
        COURIER_ABANDON(getBaseUrl() + "request-order-abandon"),
        COURIER_COMPLETE_STAGE(getBaseUrl() + "courier-complete"),
        COURIER_CANCEL_STAGE(getBaseUrl() + "courier-failed"),
        POST_COURIER_LOCATION(getBaseUrl() + "location"),
        SEND_SMS(getBaseUrl() + "send-sms"),
        VERIFY_PHONE(getBaseUrl() + "verify-phone"),
        SEND_REGISTRATION_SMS(getBaseUrl() + "send-registration-sms"),
        SEND_RECOVERING_PASSWORD_SMS(getBaseUrl() + "send-recovering-password-sms"),
        RESEND_SMS(getBaseUrl() + "resend-verification"),
        REPORT_ERROR(getBaseUrl() + "report"),
        UPDATE_AUCTION_DETAILS(getBaseUrl() + "order-auction"),
        GET_ANNOUNCEMENTS(getBaseUrl() + "get-announcements"),
        SET_ANNOUNCEMENT_READ(getBaseUrl() + "set-announcement-read"),
        GET_BALANCE(getBaseUrl() + "get-balance-details"),
        CONFIRM_BACKPAYMENT(getBaseUrl() + "backpayment"),
        GET_ORDER_TRANSACTIONS(getBaseUrl() + "order-transactions"),
        CHECK_ACCOUNT(getBaseUrl() + "bank-account-check"),
        CHECK_BIC(getBaseUrl() + "check-bic"),
        GET_APP_CONFIG(getBaseUrl() + "get-app-config"),
        GET_REGIONS_LIST(getBaseUrl() + "get-regions-list"),
        SET_REGION(getBaseUrl() + "set-region"),
        GET_REGION(getBaseUrl() + "get-region"),
        QUICK_AUTH(getBaseUrl() + "phone-auth"),
        QUICK_REGISTRATION(getBaseUrl() + "quickreg"),
        GET_RECOMMENDERS_TYPES(getBaseUrl() + "enum-recommendation-types"),
        QUICK_RESTORE_PASSWORD(getBaseUrl() + "set-phone-password"),
        SEND_VERIFICATION(getBaseUrl() + "send-verification"),
        FORCE_CLOSE_ORDER(getBaseUrl() + "force-close-order"),
        REQUEST_CALL(getBaseUrl() + "request-call-from-dispatcher"),
        SEND_ADDRESS_PROMISE(getBaseUrl() + "next-point-due-time"),
        GET_MESSAGE_TOPICS(getBaseUrl() + "get-message-topics"),
        GET_REPORT_TOPICS(getBaseUrl() + "report-topics"),
        POINT_START_EXECUTION(getBaseUrl() + "point-start-execution"),
        GET_ARRIVAL_DUE_RANGE(getBaseUrl() + "get-arrival-due-range"),
        GET_QUIZ(getBaseUrl() + "get-quiz-questions"),
        QUIZ_COMPLETED(getBaseUrl() + "quiz-completed"),
        SET_QUIZ_LAST_QUESTION(getBaseUrl() + "set-quiz-last-question"),
        GET_STRIPE_ACCOUNT_ID(getBaseUrl() + "get-stripe-account-id"),
        ADD_STRIPE_ACCOUNT_ID(getBaseUrl() + "add-stripe-account"),
        ADD_COURIER_CALL(getBaseUrl() + "add-courier-call"),
        RATE_CLIENT(getBaseUrl() + "rate-client"),
        DISABLE_BANK_CARD(getBaseUrl() + "disable-bank-card"),
        GET_PRODUCT_INFO(getBaseUrl() + "get-product-info"),
        GET_RECIPIENT_DOCUMENTS(getBaseUrl() + "get-recipient-documents"),
        GET_RECIPIENT_WORKSHEET(getBaseUrl() + "get-recipient-worksheet"),
        UPLOAD_RECIPIENT_DOCUMENT(getBaseUrl() + "upload-recipient-document"),
        GET_RSA_PUBLIC_KEY(getBaseUrl() + "get-rsa-public-key"),
        STORE_RECIPIENT_WORKSHEET(getBaseUrl() + "store-recipient-worksheet"),
        VEHICLE_TYPES(getBaseUrl() + "vehicle-types"),
        ADD_VEHICLE(getBaseUrl() + "add-vehicle"),
        EDIT_VEHICLE(getBaseUrl() + "edit-vehicle"),
        IMAGE_VEHICLE_REGISTRATION(getBaseUrl() + "image-vehicle-registration"),
        SET_RECIPIENT_PROBLEM(getBaseUrl() + "set-recipient-problem"),
        GET_RECIPIENT_ISSUES(getBaseUrl() + "get-recipient-issues"),
        ORDER_ABANDON(getBaseUrl() + "order-abandon"),
        GET_ORDER_ABANDON_REASONS(getBaseUrl() + "order-abandon-reasons"),
        SEND_QUIZ_ANSWER(getBaseUrl() + "send-quiz-answer"),
        /**
         * Consts.getBaseUrl() is the same static method that the unqualified calls above use, so
         * these constants build their URLs the same way.
         */
        SET_INSTALLED_APPS(Consts.getBaseUrl() + "set-installed-apps"),
        GET_RECIPIENTS(Consts.getBaseUrl() + "recipients"),
        DECLINE_PACK_ID(Consts.getBaseUrl() + "decline-pack-id"),
        CONFIRM_PACK_ID(Consts.getBaseUrl() + "confirm-pack-id"),
        ORDERS(Consts.getBaseUrl() + "orders"),
        TAKE_SUITABLE_ORDER(Consts.getBaseUrl() + "take-suitable-order"),
        REJECT_SUITABLE_ORDER(Consts.getBaseUrl() + "reject-suitable-order"),
        OPEN_SUITABLE_POPUP(Consts.getBaseUrl() + "open-suitable-order-popup"),
        GET_BANKS(Consts.getBaseUrl() + "banks"),
        WITHDRAW_MONEY(Consts.getBaseUrl() + "withdraw-money"),
        GET_BANK_CARD_BINDING(Consts.getBaseUrl() + "request-bank-card-binding"),
        /**
         * The lone semicolon ends the constant list. A new endpoint goes above it, in the same
         * base-URL-plus-segment form.
         */
        ;



        private final String url;

        private Methods(String url) {
            this.url = url;
        }

        /**
         * Returns the complete endpoint, base URL included, so callers need not add the host.
         */
        public String getUrl() {
            return url;
        }
    }

    /**
     * Maps server error codes to named constants. The declaration order is not numeric (138 comes
     * before 133), and fromCode does not depend on order. UNKNOWN_ERROR (-1) is what fromCode
     * returns when no constant matches.
     */
    public static enum Errors {
        NO_INTERNET(-2),
        UNKNOWN_ERROR(-1),
        INVALID_CAPTCHA(1),
        INVALID_EMAIL(2),
        INCORRECT_CREDENTIALS(3),
        INVALID_SESSION(4),
        ORDER_UNAVAILABLE(9),
        PHOTO_UPLOAD_ERROR(10),
        HAS_INCOMPLETE_TASKS(11),
        EMAIL_DUPLICATE(12),
        USER_NOT_CONFIRMED(13),
        INVALID_PHONE(15),
        INVALID_CODE(16),
        CANNOT_SEND_SMS(17),
        EVENT_NOT_FOUND(18),
        ACTION_DENIED(19),
        ALREADY_ACCEPTED(20),
        EMAIL_NOT_REGISTERED(21),
        AUCTION_COMPLETE(22),
        CANNOT_CANCEL_ACCEPT(23),
        BID_IS_TOO_HIGH(24),
        ANNOUNCEMENT_DOESNT_EXIST(25),
        PASSWORD_TOO_SHORT(26),
        PASSWORD_TOO_LONG(27),
        PAYSYS_INVALID(28),
        TIMETABLE_NOT_ALLOWED(31),
        TIMETABLE_BAD_REQUEST(32),
        PASSPORT_ALREADY_EXISTS(33),
        PASSPORT_INVALID(34),
        LOGGED_ON_ANOTHER_DEVICE(44),
        ORDER_NOT_FOUND(129),
        OGRN_INVALID(130),
        ORDER_BECAME_UNAVAILABLE(131),
        AUTOACCPET_ENABLED(132),
        DOCUMENT_VERIFY_REQUIRED(138),
        WRONG_ORDER(133),
        PHONE_DUPLICATE(134),
        OFF_HOURS(143),

        BACKPAYMENT_PHOTO_REQUIRED(146),
        MX_INCORRECT_CURP(148),
        MX_INCORRECT_VOTER_PHOTO_FACE(149),
        MX_INCORRECT_VOTER_PHOTO_BACK(150),
        MX_INCORRECT_DRIVING_LICENSE_NUMBER(151),
        MX_INCORRECT_DRIVING_LICENSE_PHOTO(152),

        IN_INVALID_IFSC_NUMBER(154),
        IN_INVALID_ACCOUNT_NUMBER(155),
        CHECKIN_PICTURE_REQUIRED(159),
        INCORRECT_RFC(161),
        INCORRECT_CIF_PHOTO(162),

        COURIER_IS_BANNED(163),
        INCORRECT_CLABE_NUMBER(170),
        INCORRECT_BANK_NAME(171),
        INCORRECT_AMOUNT(172),
        INCORRECT_AMOUNT_LESS_THAN_AVAILABLE(173),
        INCORRECT_AMOUNT_MORE_THAN_AVAILABLE(174),

        NO_ACCOUNT_NUMBER(175),
        NO_BANK_ID(176),

        WITHDRAWAL_ATTEMPTS_LIMIT(177),
        BANK_CARD_ALREADY_FILLED(178),
        EMAIL_NOT_FILLED(179),
        ;

        private final int code;
        /**
         * The message is not final and lives on a shared enum constant. A value set through
         * setMessage is therefore seen by every holder of that constant until it is overwritten.
         * It stays null until first set.
         */
        private String message;

        private Errors(int id) {
            this.code = id;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Scans values() in a linear pass and returns the first constant with an equal code, so
         * codes must stay unique to be found. For example, fromCode(9) returns ORDER_UNAVAILABLE,
         * while fromCode(5) matches nothing and returns UNKNOWN_ERROR.
         */
        public static final Errors fromCode(int code) {
            Errors[] array = Errors.values();
            Errors result = UNKNOWN_ERROR;
            for (int i = 0; i < array.length; i++) {
                if (array[i].code == code) {
                    result = array[i];
                    break;
                }
            }
            return result;
        }
    }

    /**
     * The current region's API URL is used only when all three hold: the build targets the
     * production server, a current region exists, and its API URL is non-empty. In every other
     * case the pattern is filled with DEFAULT_API_URL, so the result always ends in "api/".
     */
    public static final String getBaseUrl() {
        if (MyBuildConfig.isProdServer() && Region.getCurrentRegion() != null && !TextUtils.isEmpty(Region.getCurrentRegion().getApiUrl())) {
            return String.format(BASE_URL_PATTERN, Region.getCurrentRegion().getApiUrl());
        } else {
            return String.format(BASE_URL_PATTERN, DEFAULT_API_URL);
        }
    }

    /**
     * Assigned exactly once, in the static block below, so it is fixed from class initialization
     * on.
     */
    public static final int APP_VERSION;

    static {
        // Stays 2000 if any exception is thrown while reading the package info. That includes a
        // NullPointerException when DApplication.getInstance() returns null, because the catch
        // takes every Exception.
        int version = 2000;
        try {
            Context context = DApplication.getInstance();
            // Reads this package's own versionCode from the package manager. Flag 0 asks for no
            // extra package details.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Do nothing
        }
        APP_VERSION = version;
    }
}
