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
    static final int EVENT_NOT_FOUND = 18;
    static final int ACTION_DENIED = 19;
    static final int ALREADY_ACCEPTED = 20;
    static final int CANNOT_CANCEL_ACCEPT = 23;
    static final int ANNOUNCEMENT_DOESNT_EXIST = 25;
    static final int ORDER_NOT_FOUND = 129;
    static final int PHONE_DUPLICATE = 134;
    static final int OFF_HOURS = 143;
    static final int COURIER_IS_BANNED = 163;

    /** The app lets a courier ask for a recovery SMS once per 30 s (AuthorizationActivity). */
    static final long SMS_WAIT_MILLIS = 30 * 1000;

    /** Order states kept in data.json and the "status" the app reads (Order.Type). */
    static final String AVAILABLE = "available", ACCEPTED = "accepted", ACTIVE = "active", COMPLETED = "completed";

    /** Keys the backend keeps on its own records and never sends. */
    private static final String[] PRIVATE_ORDER_KEYS = {"state", "courier_id", "region_id", "rejected_by", "required_quiz", "products",
            "accepted_for_date", "checkin_codes"};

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
    /** Packs, products, recipient problems and encrypted recipient documents of financial deliveries. */
    private final Financial financial;
    /** Depart and arrival promises, vehicles, Stripe accounts (see those classes). */
    private final Departures departures = new Departures(this);
    private final Vehicles vehicles;
    private final Stripe stripe = new Stripe(this);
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
        if (data.has("transactions")) {
            addAll(transactions, data.getJSONArray("transactions"));
        }
        financial = new Financial(this, data.optJSONArray("recipient_issues"));
        vehicles = new Vehicles(this, data.optJSONArray("vehicle_types"));
        profiles = new Profiles(this, data);
        loadHelpData(data);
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

    /** send-verification: a code by SMS for a phone that no courier has yet (registration). */
    synchronized JSONObject sendVerification(String phone) throws JSONException {
        String digits = checkPhone(phone);
        if (courierByPhone(digits) != null) {
            throw new ApiError(PHONE_DUPLICATE, "This phone number is already registered");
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
        profiles.decorate(courierId, profile, orders);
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
        profiles.checkChanges(courierId, profile, changes);
        List<String> editable = new ArrayList<String>(java.util.Arrays.asList(APP_SET_KEYS));
        editable.add(Profiles.TIMETABLE); // checkChanges lets it through only where it is allowed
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
            } else if (profile.opt(key) instanceof Boolean) {
                profile.put(key, "1".equals(e.getValue()));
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
        Integer uploads = pushTokenUploads.get(courierId);
        pushTokenUploads.put(courierId, uploads == null ? 1 : uploads + 1);
        return new JSONObject().put("token", token);
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---------------------------------------------------------------- profile side (Profiles)

    private final Profiles profiles;

    public Profiles profiles() {
        return profiles;
    }

    /** Keeps a file the app uploaded; it is served at baseUrl + path without the leading slash. */
    void storeFile(String path, byte[] data) {
        files.put(path, data);
    }

    String baseUrl() {
        return baseUrl;
    }

    /** get-balance-details over the courier's transactions. */
    public synchronized JSONObject balanceDetails(int courierId, String type, String page, String pageSize) throws JSONException {
        return profiles.balanceDetails(courierId, type, page, pageSize, transactions);
    }

    // ---------------------------------------------------------------- orders

    JSONObject order(String id) {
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

    static String isoNow() {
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
            if (visible(order, courierId) && (state == null || state.equals(order.getString("state")))) {
                list.add(order);
            }
        }
        list = page(list, count, sinceId);
        JSONArray out = new JSONArray();
        for (JSONObject order : list) {
            out.put(denyUnlessQualified(render(order), order, courierId));
        }
        return out;
    }

    /** orders-enable without a session: the available orders of the region the app names, as the signed-out app shows them. */
    synchronized JSONArray availableOrders(String regionId, String count, String sinceId) throws JSONException {
        int region = knownRegion(regionId);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject order : orders) {
            if (AVAILABLE.equals(order.getString("state")) && order.getInt("region_id") == region) {
                list.add(order);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject order : page(list, count, sinceId)) {
            out.put(render(order));
        }
        return out;
    }

    /** Newest first, older than since_id, at most count. */
    private static List<JSONObject> page(List<JSONObject> list, String count, String sinceId) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject order : list) {
            if (sinceId == null || Long.parseLong(order.getString("order_id")) < Long.parseLong(sinceId)) {
                out.add(order);
            }
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(Long.parseLong(b.optString("order_id")), Long.parseLong(a.optString("order_id")));
            }
        });
        return count == null ? out : out.subList(0, Math.min(out.size(), Integer.parseInt(count)));
    }

    /** orders with order_id: that one order, if the courier may see it. */
    synchronized JSONArray oneOrder(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null || !visible(order, courierId)) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        return new JSONArray().put(denyUnlessQualified(render(order), order, courierId));
    }

    /** The courier's active order holding this point, or null (Financial calls it under this State's lock). */
    JSONObject activeOrderWithPoint(int courierId, String pointId) throws JSONException {
        for (JSONObject order : orders) {
            if (ACTIVE.equals(order.getString("state")) && order.optInt("courier_id", -1) == courierId
                    && Financial.point(order, pointId) != null) {
                return order;
            }
        }
        return null;
    }

    /** The courier's order with this id whatever its state, or null. */
    JSONObject courierOrder(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        return order != null && order.optInt("courier_id", -1) == courierId ? order : null;
    }

    public Financial financial() {
        return financial;
    }

    public Departures departures() {
        return departures;
    }

    public Vehicles vehicles() {
        return vehicles;
    }

    Stripe stripe() {
        return stripe;
    }

    /** The order (any state) holding this point, or null. */
    JSONObject orderWithPoint(String pointId) throws JSONException {
        for (JSONObject order : orders) {
            if (order.has("points") && Financial.point(order, pointId) != null) {
                return order;
            }
        }
        return null;
    }

    /** The courier's own record (id, password, status, region_id, profile), not a copy. */
    JSONObject courierRecord(int courierId) {
        return couriers.get(courierId);
    }

    java.util.Collection<JSONObject> courierRecords() {
        return couriers.values();
    }

    private final PointActions pointActions = new PointActions(this);

    /** Check-ins, signatures and backpayment photos at the points of active orders. */
    public PointActions pointActions() {
        return pointActions;
    }

    static void bumpVersion(JSONObject order) throws JSONException {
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
        if (!order.optString("required_quiz", "").isEmpty() && !passed(courierId, order.getString("required_quiz"))) {
            throw new ApiError(ACTION_DENIED, "Pass the quiz " + order.getString("required_quiz") + " first");
        }
        if (!couriers.get(courierId).getJSONObject("profile").optBoolean("approved")) {
            throw new ApiError(ACTION_DENIED, "Your profile is not approved yet");
        }
        // Without a bid of their own the courier takes the order at its listed pay.
        order.put("state", ACCEPTED).put("courier_id", courierId).put("bid_amount", order.optLong("payment_courier"));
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
            order.remove("bid_amount");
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

    // ---------------------------------------------------------------- order actions: accept date, abandon, force close, calls, transactions

    static final int BACKPAYMENT_PHOTO_REQUIRED = 146;

    /** Call types CallRequestTask sends as "type". */
    private static final String[] CALL_REQUEST_TYPES = {"order_problem", "edit_order"};

    private final List<JSONObject> transactions = new ArrayList<JSONObject>();
    private final List<JSONObject> abandonRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> callRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> courierCalls = new ArrayList<JSONObject>();

    /**
     * courier-acept as AcceptTask sends it: the accept, keeping the start date the courier agreed
     * to (ISO 8601) and their bid when they made one.
     */
    synchronized JSONObject accept(int courierId, String orderId, String date, String bidAmount) throws JSONException {
        long bid;
        try {
            bid = bidAmount == null ? -1 : Long.parseLong(bidAmount);
        } catch (NumberFormatException e) {
            throw new ApiError(ACTION_DENIED, "Bid " + bidAmount + " is not a number");
        }
        accept(courierId, orderId);
        JSONObject order = order(orderId);
        if (date != null) {
            order.put("accepted_for_date", date);
        }
        if (bid >= 0) {
            order.put("bid_amount", bid);
        }
        return render(order);
    }

    /** The courier's own order in the given state, else the error the app shows for it. */
    private JSONObject ownOrder(int courierId, String orderId, String state) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null || order.optInt("courier_id", -1) != courierId) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        if (!state.equals(order.getString("state"))) {
            throw new ApiError(ACTION_DENIED, "Order " + orderId + " is not " + state);
        }
        return order;
    }

    /** request-order-abandon: the courier asks the dispatcher to take back an active order. */
    synchronized JSONObject requestAbandon(int courierId, String orderId) throws JSONException {
        ownOrder(courierId, orderId, ACTIVE);
        JSONObject request = new JSONObject().put("courier_id", courierId).put("order_id", orderId).put("date", isoNow());
        abandonRequests.add(request);
        return new JSONObject().put("order_id", orderId);
    }

    /**
     * force-close-order: the courier closes an active order whose last point is done; an order
     * that wants a backpayment photo needs it first. The order moves to completed.
     */
    synchronized JSONObject forceClose(int courierId, String orderId) throws JSONException {
        JSONObject order = ownOrder(courierId, orderId, ACTIVE);
        JSONArray points = order.getJSONArray("points");
        if (!points.getJSONObject(points.length() - 1).optBoolean("finished")) {
            throw new ApiError(ACTION_DENIED, "The last point of order " + orderId + " is not finished");
        }
        if (order.optBoolean("is_backpayment_photo_required") && !order.optBoolean("backpayment_complete")) {
            throw new ApiError(BACKPAYMENT_PHOTO_REQUIRED, "Send the backpayment photo first");
        }
        order.put("state", COMPLETED).put("completed_at", isoNow()); // dates the courier's statistics
        bumpVersion(order);
        return new JSONObject().put("order_id", orderId);
    }

    /** request-call-from-dispatcher: queues a call-back while the dispatcher works. */
    synchronized JSONObject requestCall(int courierId, String type) throws JSONException {
        if (!couriers.get(courierId).getJSONObject("profile").optBoolean("is_request_call_allowed")) {
            throw new ApiError(ACTION_DENIED, "Call requests are not available to you");
        }
        if (type != null && !java.util.Arrays.asList(CALL_REQUEST_TYPES).contains(type)) {
            throw new ApiError(ACTION_DENIED, "Unknown call request type " + type);
        }
        if (!dispatcherWorks(courierId)) {
            throw new ApiError(OFF_HOURS, "The dispatcher calls back from " + dispatcherOpens + " to "
                    + dispatcherCloses + ". Please ask again then.");
        }
        JSONObject request = new JSONObject().put("request_id", callRequests.size() + 1).put("courier_id", courierId)
                .put("date", isoNow());
        if (type != null) {
            request.put("type", type);
        }
        callRequests.add(request);
        return new JSONObject().put("request_id", request.getInt("request_id"));
    }

    /** add-courier-call: a finished call of the courier to a point of one of their orders. */
    synchronized JSONObject addCourierCall(int courierId, String phone, String pointId, String start, String duration)
            throws JSONException {
        JSONObject point = null;
        String orderId = null;
        for (JSONObject order : orders) {
            JSONArray points = order.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                if (points.getJSONObject(i).getString("point_id").equals(pointId) && visible(order, courierId)) {
                    point = points.getJSONObject(i);
                    orderId = order.getString("order_id");
                }
            }
        }
        if (point == null) {
            throw new ApiError(ORDER_NOT_FOUND, "Point " + pointId + " not found");
        }
        long seconds;
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(start);
            seconds = Long.parseLong(duration);
        } catch (Exception e) {
            throw new ApiError(ACTION_DENIED, "Bad call start " + start + " or duration " + duration);
        }
        JSONObject call = new JSONObject().put("courier_id", courierId).put("order_id", orderId).put("point_id", pointId)
                .put("phone", phone).put("call_start_time", start).put("duration_seconds", seconds);
        courierCalls.add(call);
        return new JSONObject().put("call_id", courierCalls.size());
    }

    /** order-transactions: the courier's balance movements for one order they may see, oldest first. */
    synchronized JSONObject orderTransactions(int courierId, String orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null || !visible(order, courierId)) {
            throw new ApiError(ORDER_NOT_FOUND, "Order " + orderId + " not found");
        }
        JSONArray out = new JSONArray();
        for (JSONObject t : transactions) {
            if (t.getInt("courier_id") == courierId && orderId.equals(t.optString("order_id"))) {
                JSONObject item = new JSONObject(t.toString());
                item.remove("courier_id");
                out.put(item);
            }
        }
        return new JSONObject().put("transactions", out);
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
        if (topicId == null || !hasTopic(topics, "topic_id", topicId)) {
            throw new ApiError(ACTION_DENIED, "Choose the topic of the message");
        }
        if (!dispatcherWorks(courierId)) {
            throw new ApiError(OFF_HOURS, "The dispatcher answers messages from " + dispatcherOpens + " to "
                    + dispatcherCloses + ". Please write again then.");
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

    // ---------------------------------------------------------------- push, suitable-order popups, location

    /** Suitable-order popups offered by push, by popup id: popup_id, order_id, courier_id, popup_type, finish (ms), status. */
    private final Map<String, JSONObject> popups = new LinkedHashMap<String, JSONObject>();
    private int nextPopupId = 7001;
    /** How many times each courier sent its push token (token-send). */
    private final Map<Integer, Integer> pushTokenUploads = new HashMap<Integer, Integer>();
    /** Every location the app reported, per courier: {time (ms), lat, lon, acc}; and how many batches brought them. */
    private final Map<Integer, List<double[]>> tracks = new HashMap<Integer, List<double[]>>();
    private final Map<Integer, Integer> trackBatches = new HashMap<Integer, Integer>();

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The courier's open popup, or ORDER_UNAVAILABLE when it is unknown, answered or out of time. */
    private JSONObject openPopup(int courierId, String popupId) throws JSONException {
        JSONObject popup = popupId == null ? null : popups.get(popupId);
        if (popup == null || popup.getInt("courier_id") != courierId) {
            throw new ApiError(ORDER_NOT_FOUND, "No such order offer " + popupId);
        }
        if (!"open".equals(popup.getString("status")) || popup.getLong("finish") < System.currentTimeMillis()) {
            throw new ApiError(ORDER_UNAVAILABLE, "The order offer is closed");
        }
        return popup;
    }

    /** open-suitable-order-popup: the courier opened the offer from the notification. */
    synchronized JSONObject openSuitablePopup(int courierId, String popupId) throws JSONException {
        JSONObject popup = openPopup(courierId, popupId);
        popup.put("opened", true);
        return new JSONObject().put("suitable_order_popup_id", popupId);
    }

    /** take-suitable-order: the offered order, still open, goes straight to the courier as active. */
    synchronized JSONObject takeSuitableOrder(int courierId, String popupId) throws JSONException {
        JSONObject popup = openPopup(courierId, popupId);
        JSONObject order = order(popup.getString("order_id"));
        if (order == null || !AVAILABLE.equals(order.getString("state"))) {
            popup.put("status", "missed");
            throw new ApiError(ORDER_UNAVAILABLE, "The order is taken");
        }
        order.put("state", ACTIVE).put("courier_id", courierId);
        bumpVersion(order);
        popup.put("status", "taken");
        return render(order);
    }

    /** reject-suitable-order: the offer is closed and the order no longer offered to this courier. */
    synchronized JSONObject rejectSuitableOrder(int courierId, String popupId) throws JSONException {
        JSONObject popup = openPopup(courierId, popupId);
        popup.put("status", "rejected");
        JSONObject order = order(popup.getString("order_id"));
        if (order != null && AVAILABLE.equals(order.getString("state"))) {
            JSONArray rejected = order.optJSONArray("rejected_by");
            if (rejected == null) {
                rejected = new JSONArray();
                order.put("rejected_by", rejected);
            }
            rejected.put(courierId);
        }
        return new JSONObject().put("suitable_order_popup_id", popupId);
    }

    /**
     * location: coordinates is a JSON array of [minutes ago, lat, lon, accuracy]; each is kept
     * with the time it was taken. email/phone must be the session's courier.
     */
    synchronized JSONObject addLocations(int courierId, String phone, String coordinates) throws JSONException {
        String own = couriers.get(courierId).getJSONObject("profile").optString("phone").replaceAll("[^0-9]", "");
        if (phone != null && !own.equals(phone.replaceAll("[^0-9]", ""))) {
            throw new ApiError(ACTION_DENIED, "Locations of another courier");
        }
        JSONArray list;
        try {
            list = new JSONArray(coordinates == null ? "" : coordinates);
        } catch (JSONException e) {
            throw new ApiError(ACTION_DENIED, "coordinates is not a JSON array");
        }
        if (list.length() == 0) {
            throw new ApiError(ACTION_DENIED, "No coordinates");
        }
        if (!tracks.containsKey(courierId)) {
            tracks.put(courierId, new ArrayList<double[]>());
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONArray fix = list.getJSONArray(i);
            tracks.get(courierId).add(new double[]{now - fix.getLong(0) * 60 * 1000, fix.getDouble(1), fix.getDouble(2), fix.getDouble(3)});
        }
        Integer batches = trackBatches.get(courierId);
        trackBatches.put(courierId, batches == null ? 1 : batches + 1);
        return new JSONObject().put("count", list.length());
    }

    // ---------------------------------------------------------------- message reads, dispatcher hours, reports, quizzes

    /** Report topics (report-topics), quizzes by code (get-quiz-questions) and the dispatcher's working hours. */
    private JSONArray reportTopics;
    private JSONObject quizzes;
    private String dispatcherOpens, dispatcherCloses;
    private final List<JSONObject> reports = new ArrayList<JSONObject>();

    private void loadHelpData(JSONObject data) throws JSONException {
        reportTopics = data.getJSONArray("report_topics");
        quizzes = data.getJSONObject("quizzes");
        JSONObject hours = data.getJSONObject("dispatcher_hours");
        dispatcherOpens = hours.getString("opens");
        dispatcherCloses = hours.getString("closes");
    }

    private static int minutesOf(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Whether the dispatcher works now, in the local time of the courier's region; a window may pass midnight. */
    private boolean dispatcherWorks(int courierId) throws JSONException {
        JSONObject region = region(couriers.get(courierId).getInt("region_id"));
        long offsetMinutes = region == null ? 0 : region.optLong("timezone_offset") / 60;
        int now = (int) Math.floorMod(System.currentTimeMillis() / 60000 + offsetMinutes, 24 * 60);
        int opens = minutesOf(dispatcherOpens), closes = minutesOf(dispatcherCloses);
        return opens <= closes ? now >= opens && now < closes : now >= opens || now < closes;
    }

    /** set-last-read-message-id: the courier has read their inbox up to this message. */
    synchronized JSONObject setLastReadMessage(int courierId, String messageId) throws JSONException {
        JSONObject read = null;
        for (JSONObject m : messages) {
            if (String.valueOf(m.getInt("id")).equals(messageId) && m.getInt("courier_id") == courierId && m.getBoolean("inbox")) {
                read = m;
            }
        }
        if (read == null) {
            throw new ApiError(ACTION_DENIED, "No message " + messageId + " in your inbox");
        }
        read.put("read", true);
        JSONObject courier = couriers.get(courierId);
        if (read.getInt("id") > courier.optInt("last_read_message_id", 0)) {
            courier.put("last_read_message_id", read.getInt("id"));
        }
        return new JSONObject().put("message_id", read.getInt("id"));
    }

    synchronized JSONObject reportTopics() throws JSONException {
        return new JSONObject().put("report_topics", new JSONArray(reportTopics.toString()));
    }

    /** report: a problem report with the app's log, kept with the optional screenshot for the support team. */
    synchronized JSONObject report(Integer courierId, String topicId, String description, byte[] log, byte[] screenshot)
            throws JSONException {
        if (log == null || log.length == 0) {
            throw new ApiError(ACTION_DENIED, "The report has no log");
        }
        if (description == null || description.trim().isEmpty()) {
            throw new ApiError(ACTION_DENIED, "The report has no description");
        }
        if (topicId != null && !hasTopic(reportTopics, "report_topic_id", topicId)) {
            throw new ApiError(ACTION_DENIED, "Unknown report topic " + topicId);
        }
        JSONObject report = new JSONObject().put("id", reports.size() + 1).put("description", description)
                .put("log", new String(log, java.nio.charset.StandardCharsets.UTF_8))
                .put("screenshot_bytes", screenshot == null ? 0 : screenshot.length).put("date", isoNow());
        if (courierId != null) {
            report.put("courier_id", courierId);
        }
        if (topicId != null) {
            report.put("report_topic_id", topicId);
        }
        reports.add(report);
        return new JSONObject().put("report_id", report.getInt("id"));
    }

    private static boolean hasTopic(JSONArray topics, String key, String id) throws JSONException {
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getString(key).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject quiz(String code) {
        JSONObject quiz = code == null ? null : quizzes.optJSONObject(code);
        if (quiz == null) {
            throw new ApiError(EVENT_NOT_FOUND, "No quiz " + code);
        }
        return quiz;
    }

    /** The courier's progress in a quiz: {"answers": {question_id: correct}, "last_question_id"}. */
    private JSONObject progress(int courierId, String code) throws JSONException {
        JSONObject courier = couriers.get(courierId);
        JSONObject all = courier.optJSONObject("quiz_progress");
        if (all == null) {
            all = new JSONObject();
            courier.put("quiz_progress", all);
        }
        if (!all.has(code)) {
            all.put(code, new JSONObject().put("answers", new JSONObject()));
        }
        return all.getJSONObject(code);
    }

    private boolean passed(int courierId, String code) throws JSONException {
        JSONArray passed = couriers.get(courierId).optJSONArray("passed_quizzes");
        for (int i = 0; passed != null && i < passed.length(); i++) {
            if (passed.getString(i).equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** get-quiz-questions: the quiz's questions, each with its theory page and answers. */
    synchronized JSONObject quizQuestions(String code) throws JSONException {
        return new JSONObject().put("questions", new JSONArray(quiz(code).getJSONArray("questions").toString()));
    }

    /** send-quiz-answer: records whether the chosen answers are exactly the question's correct ones. */
    synchronized JSONObject quizAnswer(int courierId, String questionId, Map<String, String> params) throws JSONException {
        for (Iterator<String> codes = quizzes.keys(); codes.hasNext(); ) {
            String code = codes.next();
            JSONArray questions = quizzes.getJSONObject(code).getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                if (!question.getString("question_id").equals(questionId)) {
                    continue;
                }
                java.util.Set<String> chosen = new java.util.HashSet<String>();
                for (Map.Entry<String, String> p : params.entrySet()) {
                    if (p.getKey().startsWith("answer_ids[")) {
                        chosen.add(p.getValue());
                    }
                }
                java.util.Set<String> right = new java.util.HashSet<String>();
                JSONArray answers = question.getJSONArray("answers");
                for (int j = 0; j < answers.length(); j++) {
                    if (answers.getJSONObject(j).getBoolean("is_correct")) {
                        right.add(answers.getJSONObject(j).getString("answer_id"));
                    }
                }
                boolean correct = chosen.equals(right);
                progress(courierId, code).getJSONObject("answers").put(questionId, correct);
                return new JSONObject().put("question_id", questionId).put("correct", correct);
            }
        }
        throw new ApiError(EVENT_NOT_FOUND, "No quiz question " + questionId);
    }

    /**
     * quiz-completed: passed when the last answer to every question was right. The app reports the
     * answer to the final question only after this call, so that one is not waited for.
     */
    synchronized JSONObject quizCompleted(int courierId, String code) throws JSONException {
        JSONArray questions = quiz(code).getJSONArray("questions");
        JSONObject answers = progress(courierId, code).getJSONObject("answers");
        for (int i = 0; i < questions.length() - 1; i++) {
            if (!answers.optBoolean(questions.getJSONObject(i).getString("question_id"))) {
                throw new ApiError(ACTION_DENIED, "Not every question of the quiz is answered right");
            }
        }
        if (!passed(courierId, code)) {
            JSONObject courier = couriers.get(courierId);
            if (!courier.has("passed_quizzes")) {
                courier.put("passed_quizzes", new JSONArray());
            }
            courier.getJSONArray("passed_quizzes").put(code);
        }
        return new JSONObject().put("quiz_code", code);
    }

    /** set-quiz-last-question: where the courier left the quiz. */
    synchronized JSONObject quizLastQuestion(int courierId, String code, String questionId) throws JSONException {
        JSONArray questions = quiz(code).getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("question_id").equals(questionId)) {
                progress(courierId, code).put("last_question_id", questionId);
                return new JSONObject().put("quiz_code", code).put("last_question_id", questionId);
            }
        }
        throw new ApiError(EVENT_NOT_FOUND, "No question " + questionId + " in quiz " + code);
    }

    /** An order that needs a quiz the courier hasn't passed is shown denied, with a link to the quiz. */
    private JSONObject denyUnlessQualified(JSONObject out, JSONObject order, int courierId) throws JSONException {
        String code = order.optString("required_quiz", "");
        if (!code.isEmpty() && !passed(courierId, code)) {
            out.put("denied", true).put("deny_reason", "<p>Pass the <a href=\"https://courier.example/quiz?quiz_code="
                    + code + "\">" + quiz(code).getString("title") + "</a> to take this order.</p>");
        }
        return out;
    }

    // ---------------------------------------------------------------- test hooks

    /** A copy of the whole order record, private keys included (e.g. accepted_for_date), or null. */
    public synchronized JSONObject orderRecord(String orderId) throws JSONException {
        JSONObject order = order(orderId);
        return order == null ? null : new JSONObject(order.toString());
    }

    /** The dispatcher edits one field of a point (e.g. its address); the order gets a new version. */
    public synchronized void changePoint(String orderId, String pointId, String key, Object value) throws JSONException {
        JSONArray points = order(orderId).getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).getString("point_id").equals(pointId)) {
                points.getJSONObject(i).put(key, value);
            }
        }
        bumpVersion(order(orderId));
    }

    /** The dispatcher publishes a new open order like an existing one, under a new id (points get new ids too). */
    public synchronized void publishOrder(String likeOrderId, String newOrderId) throws JSONException {
        JSONObject order = new JSONObject(order(likeOrderId).toString());
        order.put("order_id", newOrderId).put("order_name", "#" + newOrderId + " " + order.getString("matter"))
                .put("state", AVAILABLE).put("version", 1);
        for (String key : new String[]{"courier_id", "bid_amount", "rejected_by", "accepted_for_date"}) {
            order.remove(key);
        }
        JSONArray points = order.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            points.getJSONObject(i).put("point_id", newOrderId + "-" + (i + 1)).put("finished", false);
        }
        orders.add(order);
    }

    /** Copies of the abandon requests (request-order-abandon), oldest first. */
    public synchronized List<JSONObject> abandonRequests() throws JSONException {
        return copies(abandonRequests);
    }

    /** Copies of the call-back requests (request-call-from-dispatcher), oldest first. */
    public synchronized List<JSONObject> callRequests() throws JSONException {
        return copies(callRequests);
    }

    /** Copies of the reported calls (add-courier-call), oldest first. */
    public synchronized List<JSONObject> courierCalls() throws JSONException {
        return copies(courierCalls);
    }

    private static List<JSONObject> copies(List<JSONObject> list) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : list) {
            out.add(new JSONObject(o.toString()));
        }
        return out;
    }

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

    /** The code of the last SMS sent to this phone (recovery or registration code, or new password), or null. */
    public synchronized String lastSmsCode(String phone) {
        Sms sms = lastSms.get(phone.replaceAll("[^0-9]", ""));
        return sms == null ? null : sms.code;
    }

    /** The backend state of an order: available, accepted, active or completed. */
    public synchronized String orderState(String orderId) throws JSONException {
        JSONObject order = order(orderId);
        return order == null ? null : order.getString("state");
    }

    /**
     * Offers an order to the courier by push, as the dispatch service does: records the popup and
     * returns the extras of the SUITABLE_ORDER_POPUP push (popupType TAKE_ORDER or ACCEPT_ORDER),
     * open for the given seconds from now.
     */
    public synchronized Map<String, String> offerSuitableOrder(String phone, String orderId, String popupType, int seconds)
            throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        long now = System.currentTimeMillis();
        String popupId = String.valueOf(nextPopupId++);
        popups.put(popupId, new JSONObject().put("popup_id", popupId).put("order_id", orderId).put("courier_id", id)
                .put("popup_type", popupType).put("finish", now + seconds * 1000L).put("status", "open"));
        Map<String, String> push = new LinkedHashMap<String, String>();
        push.put("type", "suitable_order_popup");
        push.put("order_id", orderId);
        push.put("popup_id", popupId);
        push.put("popup_type", popupType);
        push.put("show_start_datetime", iso(now));
        push.put("show_finish_datetime", iso(now + seconds * 1000L));
        push.put("api_version", "1.21");
        push.put("title", "An order for you");
        push.put("title_template", "An order for you: {popup_timeout_seconds} s");
        push.put("text", "Order " + orderId + " is near you");
        push.put("text_template", "Order " + orderId + " is near you, {popup_timeout_seconds} s to decide");
        return push;
    }

    /** open, taken, rejected or missed; null for an unknown popup. */
    public synchronized String popupStatus(String popupId) throws JSONException {
        JSONObject popup = popups.get(popupId);
        return popup == null ? null : popup.getString("status");
    }

    public synchronized boolean popupOpened(String popupId) {
        JSONObject popup = popups.get(popupId);
        return popup != null && popup.optBoolean("opened");
    }

    /** The push token the courier sent last, or null. */
    public synchronized String pushToken(String phone) throws JSONException {
        return pushTokens.get(courierByPhone(phone.replaceAll("[^0-9]", "")));
    }

    public synchronized int pushTokenUploads(String phone) throws JSONException {
        Integer uploads = pushTokenUploads.get(courierByPhone(phone.replaceAll("[^0-9]", "")));
        return uploads == null ? 0 : uploads;
    }

    /** The courier's reported locations, oldest first: {time (ms), lat, lon, accuracy}. */
    public synchronized List<double[]> locations(String phone) throws JSONException {
        List<double[]> track = tracks.get(courierByPhone(phone.replaceAll("[^0-9]", "")));
        return track == null ? new ArrayList<double[]>() : new ArrayList<double[]>(track);
    }

    /** How many location requests brought them. */
    public synchronized int locationBatches(String phone) throws JSONException {
        Integer batches = trackBatches.get(courierByPhone(phone.replaceAll("[^0-9]", "")));
        return batches == null ? 0 : batches;
    }

    /** Publishes a new app build in the app config. */
    public synchronized void publishBuild(String build, String url) throws JSONException {
        appConfig.put("latest_android_apk_build", build).put("latest_android_apk_url", url);
    }

    /** Reschedules an order: its points take one hour each from the given time on. */
    public synchronized void rescheduleOrder(String orderId, long startMillis) throws JSONException {
        JSONArray points = order(orderId).getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            points.getJSONObject(i).put("required_time_start", iso(startMillis + i * 3600 * 1000L))
                    .put("required_time_end", iso(startMillis + (i + 1) * 3600 * 1000L));
        }
        bumpVersion(order(orderId));
    }

    /** The dispatcher writes to the courier with this phone: a new message in their inbox; returns its id. */
    public synchronized int dispatcherWrites(String phone, String text) throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        JSONObject profile = couriers.get(id).getJSONObject("profile");
        JSONObject message = new JSONObject().put("id", nextMessageId++).put("courier_id", id).put("inbox", true)
                .put("message", text).put("date", isoNow()).put("sender", "Dispatcher")
                .put("reciever", (profile.optString("user_name") + " " + profile.optString("user_surname")).trim());
        messages.add(message);
        return message.getInt("id");
    }

    /** Copies of the stored messages of the courier with this phone (with private keys), inbox or outbox, in filing order. */
    public synchronized List<JSONObject> messagesOf(String phone, boolean inbox) throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject m : messages) {
            if (m.getInt("courier_id") == id && m.getBoolean("inbox") == inbox) {
                out.add(new JSONObject(m.toString()));
            }
        }
        return out;
    }

    /** Copies of the problem reports received, oldest first. */
    public synchronized List<JSONObject> reports() throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : reports) {
            out.add(new JSONObject(r.toString()));
        }
        return out;
    }

    /** The dispatcher's working hours ("HH:MM", local time of each courier's region). */
    public synchronized void setDispatcherHours(String opens, String closes) {
        dispatcherOpens = opens;
        dispatcherCloses = closes;
    }

    /** Whether the courier with this phone has confirmed the announcement. */
    public synchronized boolean announcementConfirmed(String announcementId, String phone) throws JSONException {
        Integer id = courierByPhone(phone.replaceAll("[^0-9]", ""));
        for (JSONObject a : announcements) {
            if (a.getString("announcement_id").equals(announcementId)) {
                return readBy(a, id);
            }
        }
        return false;
    }
}
