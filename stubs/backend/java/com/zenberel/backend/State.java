/*
 * Stand-in for the courier service's server-side data: the in-memory state behind the backend
 * stand-in (Backend.java). It is seeded from stubs/backend/data.json and changed only by the
 * requests the app sends (and by the few test hooks at the end).
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class State {

    // Error codes as the app's Consts.Errors reads them.
    static final int UNKNOWN_ERROR = -1;
    static final int INCORRECT_CREDENTIALS = 3;
    static final int INVALID_SESSION = 4;
    static final int ORDER_UNAVAILABLE = 9;
    static final int EMAIL_DUPLICATE = 12;
    static final int INVALID_PHONE = 15;
    static final int CANNOT_SEND_SMS = 17;
    static final int ACTION_DENIED = 19;
    static final int ALREADY_ACCEPTED = 20;
    static final int CANNOT_CANCEL_ACCEPT = 23;
    static final int ANNOUNCEMENT_DOESNT_EXIST = 25;
    static final int ORDER_NOT_FOUND = 129;
    static final int PHONE_DUPLICATE = 134;
    static final int COURIER_IS_BANNED = 163;

    /** The app lets a courier ask for a recovery SMS once per 30 s (AuthorizationActivity). */
    static final long SMS_WAIT_MILLIS = 30 * 1000;

    /** Order states kept in data.json and the "status" the app reads (Order.Type). */
    static final String AVAILABLE = "available", ACCEPTED = "accepted", ACTIVE = "active", COMPLETED = "completed";

    /** Keys the backend keeps on its own records and never sends. */
    private static final String[] PRIVATE_ORDER_KEYS = {"state", "courier_id", "region_id", "rejected_by"};

    /** Registration fields copied into a new courier's profile (RegistrationParam). */
    private static final String[] REGISTRATION_TEXT = {"user_surname", "user_middlename", "user_name", "passport_number",
            "email", "date_of_birth", "have_auto", "emergency_contact_person", "emergency_contact_phone", "curp_number",
            "driving_license_number", "bank_id", "bank_account_number", "bank_account_holder_name"};

    /** Registration image parts and the profile key that carries the stored file's URL. */
    private static final String[][] REGISTRATION_IMAGES = {{"picture3", "face_photo"}, {"picture1", "passport_first_page"},
            {"picture2", "passport_second_page"}, {"voter_id_card_front_photo", "voter_id_card_front_photo"},
            {"voter_id_card_back_photo", "voter_id_card_back_photo"}, {"driving_license_photo", "driving_license_photo"},
            {"address_confirmation_photo", "residential_address_photo"}};

    /** Profile keys a courier may edit straight after registering (ProfileView.Field keys). */
    private static final String[] NEW_COURIER_EDITABLE = {"email", "user_surname", "user_name", "passport_number",
            "residential_address", "have_auto", "emergency_contact_person", "emergency_contact_phone", "recomm"};

    /** Server-kept profile keys the app may also set (User.setWatchedSlideshow). */
    private static final String[] APP_SET_KEYS = {"last_notable_event"};

    public static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Sms {
        final String phone;
        final String code;
        final String session;
        final long sentAt;
        boolean used;

        Sms(String phone, String code, String session, long sentAt) {
            this.phone = phone;
            this.code = code;
            this.session = session;
            this.sentAt = sentAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final JSONArray regions;
    private final JSONObject appConfig;
    private final JSONArray topics;
    private final Map<Integer, JSONObject> couriers = new LinkedHashMap<Integer, JSONObject>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final List<JSONObject> announcements = new ArrayList<JSONObject>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, Sms> lastSms = new HashMap<String, Sms>();
    private final Map<Integer, String> pushTokens = new HashMap<Integer, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<byte[]> attachments = new ArrayList<byte[]>();
    private final String baseUrl;
    private int nextCourierId;
    private int nextMessageId;

    public State(JSONObject data, String baseUrl) throws JSONException {
        this.baseUrl = baseUrl;
        regions = data.getJSONArray("regions");
        appConfig = data.getJSONObject("app_config");
        topics = data.getJSONArray("message_topics");
        JSONArray list = data.getJSONArray("couriers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject courier = list.getJSONObject(i);
            couriers.put(courier.getInt("id"), courier);
            nextCourierId = Math.max(nextCourierId, courier.getInt("id") + 1);
        }
        addAll(orders, data.getJSONArray("orders"));
        addAll(messages, data.getJSONArray("messages"));
        addAll(announcements, data.getJSONArray("announcements"));
        for (JSONObject m : messages) {
            nextMessageId = Math.max(nextMessageId, m.getInt("id") + 1);
        }
    }

    public static State load(File dataFile, String baseUrl) throws IOException, JSONException {
        InputStream in = new FileInputStream(dataFile);
        try {
            return new State(new JSONObject(new String(readAll(in), "UTF-8")), baseUrl);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }

    // ---------------------------------------------------------------- sessions and sign-in

    /** The courier id of a live session, or null. */
    synchronized Integer courierOfSession(String session) {
        return session == null ? null : sessions.get(session);
    }

    private String newSession(int courierId) {
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(session, courierId);
        return session;
    }

    /** The app sends 11 digits for CH (PhoneNumberUtilsImpl); anything else is not a phone. */
    private static String checkPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (digits.length() != 11) {
            throw new ApiError(INVALID_PHONE, "Phone number must have 11 digits");
        }
        return digits;
    }

    private Integer courierByPhone(String digits) throws JSONException {
        for (Map.Entry<Integer, JSONObject> e : couriers.entrySet()) {
            String phone = e.getValue().getJSONObject("profile").optString("phone", "").replaceAll("[^0-9]", "");
            if (phone.equals(digits)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * phone-auth: the courier's password, or the code of the last recovery SMS (which then becomes
     * the password). restoreSession, when given, must be the session that SMS was issued with.
     */
    synchronized JSONObject phoneAuth(String phone, String code, String restoreSession) throws JSONException {
        String digits = checkPhone(phone);
        Integer id = courierByPhone(digits);
        if (id == null || code == null || code.isEmpty()) {
            throw new ApiError(INCORRECT_CREDENTIALS, "Wrong phone or password");
        }
        JSONObject courier = couriers.get(id);
        boolean byPassword = code.equals(courier.getString("password"));
        Sms sms = lastSms.get(digits);
        boolean bySms = !byPassword && sms != null && !sms.used && sms.code.equals(code)
                && (restoreSession == null || restoreSession.equals(sms.session));
        if (!byPassword && !bySms) {
            throw new ApiError(INCORRECT_CREDENTIALS, "Wrong phone or password");
        }
        if (courier.getJSONObject("profile").optBoolean("banned")) {
            throw new ApiError(COURIER_IS_BANNED, "This courier is banned");
        }
        if (bySms) {
            sms.used = true;
            courier.put("password", code);
        }
        return new JSONObject().put("session", newSession(id));
    }

    /** auth: the same sign-in by e-mail, used by Server.refreshSession for users without a phone. */
    synchronized JSONObject emailAuth(String email, String password) throws JSONException {
        for (Map.Entry<Integer, JSONObject> e : couriers.entrySet()) {
            JSONObject courier = e.getValue();
            if (email != null && email.equalsIgnoreCase(courier.getJSONObject("profile").optString("email"))
                    && courier.getString("password").equals(password)) {
                if (courier.getJSONObject("profile").optBoolean("banned")) {
                    throw new ApiError(COURIER_IS_BANNED, "This courier is banned");
                }
                return new JSONObject().put("session", newSession(e.getKey()));
            }
        }
        throw new ApiError(INCORRECT_CREDENTIALS, "Wrong e-mail or password");
    }

    private Sms sendSms(String digits, String code) {
        Sms sms = new Sms(digits, code, Long.toHexString(random.nextLong()), System.currentTimeMillis());
        lastSms.put(digits, sms);
        return sms;
    }

    /** send-recovering-password-sms: issues a code, at most once per SMS_WAIT_MILLIS per phone. */
    synchronized JSONObject sendRecoverySms(String phone) throws JSONException {
        String digits = checkPhone(phone);
        if (courierByPhone(digits) == null) {
            throw new ApiError(INVALID_PHONE, "No courier has this phone number");
        }
        Sms previous = lastSms.get(digits);
        long waited = previous == null ? Long.MAX_VALUE : System.currentTimeMillis() - previous.sentAt;
        if (waited < SMS_WAIT_MILLIS) {
            throw new ApiError(CANNOT_SEND_SMS, "Please wait " + ((SMS_WAIT_MILLIS - waited + 999) / 1000)
                    + " s before asking for another code");
        }
        Sms sms = sendSms(digits, String.format(Locale.US, "%04d", random.nextInt(10000)));
        return new JSONObject().put("session", sms.session);
    }

    /** quickreg: a new courier, signed in at once: the answer carries a session. */
    synchronized JSONObject register(Map<String, String> params, Map<String, byte[]> images) throws JSONException {
        String digits = checkPhone(params.get("phone"));
        if (courierByPhone(digits) != null) {
            throw new ApiError(PHONE_DUPLICATE, "This phone number is already registered");
        }
        String email = params.get("email");
        if (email != null && !email.isEmpty()) {
            for (JSONObject c : couriers.values()) {
                if (email.equalsIgnoreCase(c.getJSONObject("profile").optString("email"))) {
                    throw new ApiError(EMAIL_DUPLICATE, "This e-mail is already registered");
                }
            }
        }
        int id = nextCourierId++;
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"user_name", "user_surname", "user_middlename", "residential_address"}) {
            profile.put(key, "");
        }
        for (String key : REGISTRATION_TEXT) {
            if (params.containsKey(key)) {
                profile.put(key, params.get(key));
            }
        }
        profile.put("phone", digits);
        for (String key : new String[]{"face_photo", "passport_first_page", "passport_second_page", "student_card",
                "driving_license", "residential_address_photo"}) {
            profile.put(key, "");
        }
        for (String[] image : REGISTRATION_IMAGES) {
            byte[] data = images.get(image[0]);
            if (data != null) {
                String path = "/files/" + id + "/" + image[0] + ".jpg";
                files.put(path, data);
                profile.put(image[1], baseUrl + path.substring(1));
            }
        }
        profile.put("rating", 0).put("rating_prev", 0).put("balance", 0).put("orders_count", 0)
                .put("approved", false).put("phone_verified", true).put("last_notable_event", 0)
                .put("is_send_message_allowed", true).put("editable_fields", new JSONArray(java.util.Arrays.asList(NEW_COURIER_EDITABLE)));
        // A code the app got for this phone (RegistrationParam.CODE) is the password it keeps;
        // without one, a password is made and sent by SMS.
        boolean hasCode = params.get("code") != null && !params.get("code").isEmpty();
        String password = hasCode ? params.get("code") : String.format(Locale.US, "%06d", random.nextInt(1000000));
        JSONObject courier = new JSONObject().put("id", id).put("password", password).put("status", "1")
                .put("region_id", knownRegion(params.get("region_id")))
                .put("profile", profile);
        couriers.put(id, courier);
        if (!hasCode) {
            sendSms(digits, password).used = true;
        }
        return new JSONObject().put("session", newSession(id));
    }

    // ---------------------------------------------------------------- regions, config, profile

    public synchronized JSONObject regionList() throws JSONException {
        return new JSONObject().put("region_list", new JSONArray(regions.toString()));
    }

    private JSONObject region(int id) throws JSONException {
        for (int i = 0; i < regions.length(); i++) {
            if (regions.getJSONObject(i).getInt("region_id") == id) {
                return regions.getJSONObject(i);
            }
        }
        return null;
    }

    /** The region the app names if it is one of ours, else the first region. */
    private int knownRegion(String regionId) throws JSONException {
        for (int i = 0; i < regions.length(); i++) {
            if (String.valueOf(regions.getJSONObject(i).getInt("region_id")).equals(regionId)) {
                return regions.getJSONObject(i).getInt("region_id");
            }
        }
        return regions.getJSONObject(0).getInt("region_id");
    }

    synchronized JSONObject regionOf(int courierId) throws JSONException {
        return new JSONObject().put("region_id", couriers.get(courierId).getInt("region_id"));
    }

    /** set-region: checks the region; a signed-in courier moves to it. */
    synchronized JSONObject setRegion(Integer courierId, String regionId) throws JSONException {
        int id;
        try {
            id = Integer.parseInt(regionId);
        } catch (RuntimeException e) {
            id = -1;
        }
        if (region(id) == null) {
            throw new ApiError(UNKNOWN_ERROR, "Unknown region " + regionId);
        }
        if (courierId != null) {
            couriers.get(courierId).put("region_id", id);
        }
        return new JSONObject().put("region_id", id);
    }

    synchronized JSONObject appConfig() throws JSONException {
        return new JSONObject().put("app_config", new JSONObject(appConfig.toString()));
    }

    /** The profile as the app reads it; orders_count and statistics are counted from the orders. */
    synchronized JSONObject profile(int courierId) throws JSONException {
        JSONObject profile = new JSONObject(couriers.get(courierId).getJSONObject("profile").toString());
        int completed = 0, cashed = 0;
        long earned = 0;
        for (JSONObject order : orders) {
            if (order.optInt("courier_id", -1) == courierId && COMPLETED.equals(order.getString("state"))) {
                completed++;
                cashed += order.optInt("payment_method") == 1 ? 1 : 0;
                earned += order.optLong("payment_courier");
            }
        }
        profile.put("orders_count", completed);
        profile.put("statistics", new JSONObject().put("orders_total", completed).put("orders_cashed", cashed)
                .put("orders_cashless", completed - cashed).put("earned", new JSONObject().put("total", String.valueOf(earned))));
        return profile;
    }

    synchronized JSONObject status(int courierId) throws JSONException {
        return new JSONObject().put("status", couriers.get(courierId).getString("status"));
    }

    synchronized JSONObject setStatus(int courierId, String status) throws JSONException {
        if (!"0".equals(status) && !"1".equals(status)) {
            throw new ApiError(ACTION_DENIED, "Unknown status " + status);
        }
        couriers.get(courierId).put("status", status);
        return status(courierId);
    }

    /**
     * profile-change-info: applies each pair whose key the profile lists as editable (plus the
     * keys the app itself advances), then answers with the full profile. recomm[i][key] pairs
     * build the "recomm" array.
     */
    synchronized JSONObject changeProfile(int courierId, Map<String, String> changes) throws JSONException {
        JSONObject profile = couriers.get(courierId).getJSONObject("profile");
        List<String> editable = new ArrayList<String>(java.util.Arrays.asList(APP_SET_KEYS));
        JSONArray listed = profile.optJSONArray("editable_fields");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            editable.add(listed.getString(i));
        }
        for (String key : changes.keySet()) {
            String base = key.contains("[") ? key.substring(0, key.indexOf('[')) : key;
            if (!editable.contains(base)) {
                throw new ApiError(ACTION_DENIED, "Field " + base + " cannot be changed");
            }
        }
        JSONArray recomm = null;
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("recomm[")) {
                // recomm[<index>][<field>]
                String[] parts = key.substring("recomm[".length(), key.length() - 1).split("\\]\\[");
                if (recomm == null) {
                    recomm = new JSONArray();
                }
                int index = Integer.parseInt(parts[0]);
                while (recomm.length() <= index) {
                    recomm.put(new JSONObject().put("is_readonly", false));
                }
                recomm.getJSONObject(index).put(parts[1], e.getValue());
            } else if (profile.opt(key) instanceof Number) {
                profile.put(key, Long.parseLong(e.getValue()));
            } else {
                profile.put(key, e.getValue());
            }
        }
        if (recomm != null) {
            profile.put("recomm", recomm);
        }
        return profile(courierId);
    }

    synchronized JSONObject setPushToken(int courierId, String token) throws JSONException {
        if (token == null || token.isEmpty()) {
            throw new ApiError(ACTION_DENIED, "No token");
        }
        pushTokens.put(courierId, token);
        return new JSONObject().put("token", token);
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---------------------------------------------------------------- orders

    private JSONObject order(String id) {
        for (JSONObject order : orders) {
            if (order.optString("order_id").equals(id)) {
                return order;
            }
        }
        return null;
    }

    private boolean rejectedBy(JSONObject order, int courierId) throws JSONException {
        JSONArray rejected = order.optJSONArray("rejected_by");
        for (int i = 0; rejected != null && i < rejected.length(); i++) {
            if (rejected.getInt(i) == courierId) {
                return true;
            }
        }
        return false;
    }

    /** Open orders of the courier's region not turned down by them, or the courier's own orders. */
    private boolean visible(JSONObject order, int courierId) throws JSONException {
        if (AVAILABLE.equals(order.getString("state"))) {
            return order.getInt("region_id") == couriers.get(courierId).getInt("region_id") && !rejectedBy(order, courierId);
        }
        return order.optInt("courier_id", -1) == courierId;
    }

    private JSONObject render(JSONObject order) throws JSONException {
        JSONObject out = new JSONObject(order.toString());
        for (String key : PRIVATE_ORDER_KEYS) {
            out.remove(key);
        }
        String state = order.getString("state");
        // Order.Type: 1 available (an accepted order still waits in the available group), 2 active, 3 completed
        out.put("status", ACTIVE.equals(state) ? 2 : COMPLETED.equals(state) ? 3 : 1);
        out.put("time_now", isoNow());
        return out;
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * An orders-* list: the courier's orders in one state ("all" for every visible one), newest
     * (highest id) first, at most count of them, and only below since_id when paging.
     */
    synchronized JSONArray orders(int courierId, String state, String count, String sinceId) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject order : orders) {
            if (visible(order, courierId) && (state == null || state.equals(order.getString("state")))
                    && (sinceId == null || Long.parseLong(order.getString("order_id")) < Long.parseLong(sinceId))) {
                list.add(order);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Long.parseLong(b.optString("order_id")), Long.parseLong(a.optString("order_id")));
            }
        });
        int limit = count == null ? list.size() : Math.min(list.size(), Integer.parseInt(count));
        JSONArray out = new JSONArray();
        for (int i = 0; i < limit; i++) {
            out.put(render(list.get(i)));
        }
        return out;
    }

    /** orders with order_id: that one order, if the courier may see it. */
    synchronized JSONArray oneOrder(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null || !visible(order, courierId)) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        return new JSONArray().put(render(order));
    }

    private static void bumpVersion(JSONObject order) throws JSONException {
        order.put("version", order.optInt("version") + 1);
    }

    /** courier-acept: an open order of the courier's region becomes accepted by them. */
    synchronized JSONObject accept(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        String state = order.getString("state");
        if (!AVAILABLE.equals(state)) {
            if (order.optInt("courier_id", -1) == courierId) {
                throw new ApiError(ALREADY_ACCEPTED, "You have already accepted this order");
            }
            throw new ApiError(ORDER_UNAVAILABLE, "The order is taken");
        }
        if (!visible(order, courierId)) {
            throw new ApiError(ORDER_UNAVAILABLE, "The order is not open to you");
        }
        order.put("state", ACCEPTED).put("courier_id", courierId);
        bumpVersion(order);
        return render(order);
    }

    /**
     * courier-reject: gives back an accepted order, or hides an open one from this courier. Active
     * and completed orders cannot be turned down.
     */
    synchronized JSONObject reject(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null || !visible(order, courierId)) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        String state = order.getString("state");
        if (ACTIVE.equals(state) || COMPLETED.equals(state)) {
            throw new ApiError(CANNOT_CANCEL_ACCEPT, "The order is already being delivered");
        }
        if (ACCEPTED.equals(state)) {
            order.put("state", AVAILABLE);
            order.remove("courier_id");
            bumpVersion(order);
        }
        JSONArray rejected = order.optJSONArray("rejected_by");
        if (rejected == null) {
            rejected = new JSONArray();
            order.put("rejected_by", rejected);
        }
        rejected.put(courierId);
        return new JSONObject().put("order_id", orderId);
    }

    // ---------------------------------------------------------------- messages and announcements

    private JSONObject renderMessage(JSONObject message) throws JSONException {
        JSONObject out = new JSONObject(message.toString());
        out.remove("courier_id");
        out.remove("inbox");
        out.remove("attachments");
        if (!message.isNull("to_id")) {
            JSONObject order = order(message.getString("to_id"));
            out.put("order_name", order == null ? "" : order.getString("order_name"));
        }
        return out;
    }

    /** messages-inbox / messages-outbox: newest first, page (from 0) of page-size. */
    synchronized JSONArray messages(int courierId, boolean inbox, String page, String pageSize) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : messages) {
            if (m.getInt("courier_id") == courierId && m.getBoolean("inbox") == inbox) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return OffsetDateTime.parse(b.optString("date")).compareTo(OffsetDateTime.parse(a.optString("date")));
            }
        });
        int size = pageSize == null ? 10 : Integer.parseInt(pageSize);
        int from = (page == null ? 0 : Integer.parseInt(page)) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < list.size() && i < from + size; i++) {
            out.put(renderMessage(list.get(i)));
        }
        return out;
    }

    synchronized JSONObject messageTopics() throws JSONException {
        return new JSONObject().put("message_topics", new JSONArray(topics.toString()));
    }

    /** message-send: files it in the courier's outbox, to the dispatcher. */
    synchronized JSONObject sendMessage(int courierId, String text, String orderId, String topicId, List<byte[]> files)
            throws JSONException {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(ACTION_DENIED, "The message is empty");
        }
        if (orderId != null) {
            JSONObject order = order(orderId);
            if (order == null || order.optInt("courier_id", -1) != courierId) {
                throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
            }
        }
        JSONObject profile = couriers.get(courierId).getJSONObject("profile");
        JSONObject message = new JSONObject().put("id", nextMessageId++).put("courier_id", courierId).put("inbox", false)
                .put("message", text).put("date", isoNow())
                .put("sender", (profile.optString("user_name") + " " + profile.optString("user_surname")).trim())
                .put("reciever", "Dispatcher").put("attachments", files.size());
        if (orderId != null) {
            message.put("to_id", orderId);
        }
        if (topicId != null) {
            message.put("message_topic_id", Long.parseLong(topicId));
        }
        attachments.addAll(files);
        messages.add(message);
        return new JSONObject().put("message_id", message.getInt("id"));
    }

    /** get-announcements: the ones of the courier's region not yet confirmed by them. */
    synchronized JSONObject announcements(int courierId) throws JSONException {
        int region = couriers.get(courierId).getInt("region_id");
        JSONArray out = new JSONArray();
        for (JSONObject a : announcements) {
            if (a.getInt("region_id") == region && !readBy(a, courierId)) {
                out.put(new JSONObject().put("id", a.getString("announcement_id")).put("text", a.getString("text")));
            }
        }
        return new JSONObject().put("announcements", out);
    }

    private static boolean readBy(JSONObject announcement, int courierId) throws JSONException {
        JSONArray read = announcement.getJSONArray("read_by");
        for (int i = 0; i < read.length(); i++) {
            if (read.getInt(i) == courierId) {
                return true;
            }
        }
        return false;
    }

    synchronized JSONObject setAnnouncementRead(int courierId, String id) throws JSONException {
        for (JSONObject a : announcements) {
            if (a.getString("announcement_id").equals(id)) {
                if (!readBy(a, courierId)) {
                    a.getJSONArray("read_by").put(courierId);
                }
                return new JSONObject().put("announcement_id", id);
            }
        }
        throw new ApiError(ANNOUNCEMENT_DOESNT_EXIST, "No announcement " + id);
    }

    // ---------------------------------------------------------------- test hooks

    /** A copy of the courier record (id, password, status, region_id, profile) by phone, or null. */
    public synchronized JSONObject courier(String phone) throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        return id == null ? null : new JSONObject(couriers.get(id).toString()).put("profile", profile(id));
    }

    /** Ends every session of the courier with this phone; returns how many there were. */
    public synchronized int expireSessions(String phone) throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        int count = 0;
        for (Iterator<Integer> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().equals(id)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** The courier id the session belongs to, or null if it is unknown or expired. */
    public synchronized Integer sessionOwner(String session) {
        return courierOfSession(session);
    }

    /** The code of the last SMS sent to this phone (recovery code or new password), or null. */
    public synchronized String lastSmsCode(String phone) {
        Sms sms = lastSms.get(phone.replaceAll("[^0-9]", ""));
        return sms == null ? null : sms.code;
    }

    /** The backend state of an order: available, accepted, active or completed. */
    public synchronized String orderState(String orderId) throws JSONException {
        JSONObject order = order(orderId);
        return order == null ? null : order.getString("state");
    }
}
