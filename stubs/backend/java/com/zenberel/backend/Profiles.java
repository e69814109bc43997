/*
 * Stand-in for the courier service's profile side (part of the backend stand-in, Backend.java):
 * invitations of friends (send-sms) and the status each referral reaches, the recommender types
 * (enum-recommendation-types, seeded as "recommendation_types" in data.json), profile and selfie
 * photos (profile-photos, profile-selfie-photo), balance histories (get-balance-details, over the
 * State's "transactions"), the checks profile-change-info makes (e-mail, passport, recommenders,
 * the timetable switch) and what the profile derives from the orders and balances (statistics,
 * referrals, the AliPay debt payment). Every method runs under the State's lock.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Profiles {

    // Error codes as the app's Consts.Errors reads them.
    static final int INVALID_EMAIL = 2;
    static final int PHOTO_UPLOAD_ERROR = 10;
    static final int TIMETABLE_NOT_ALLOWED = 31;
    static final int TIMETABLE_BAD_REQUEST = 32;
    static final int PASSPORT_ALREADY_EXISTS = 33;

    /** The profile key of the scheduled-work switch; its presence means the courier may use it. */
    static final String TIMETABLE = "is_timetable_enabled";

    /** Completed orders an invited courier needs before the invitation counts as done. */
    static final int REFERRAL_ORDERS = 2;

    /** Referral.Status codes the app reads. */
    static final int NOT_REGISTERED = 0, REGISTERED = 1, APPROVED = 2, COMPLETE = 3;

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern OWN_FILE = Pattern.compile("/files/([0-9]+)/.*");

    /** Balance.BalanceType server names and the profile key holding each balance. */
    private static final String[][] BALANCES = {{"service", "balance"}, {"portal", "balance_lic"}, {"points", "balance_pt"}};

    private final State state;
    private final JSONArray recommendationTypes;
    /** Invitations: courier_id (who invited), phone (11 digits), date. */
    private final List<JSONObject> referrals = new ArrayList<JSONObject>();
    /** The pairs of the last profile-change-info of each courier, as they came. */
    private final Map<Integer, Map<String, String>> lastChanges = new java.util.HashMap<Integer, Map<String, String>>();
    private int nextPhoto = 1;

    Profiles(State state, JSONObject data) throws JSONException {
        this.state = state;
        JSONArray types = data.optJSONArray("recommendation_types");
        recommendationTypes = types == null ? new JSONArray() : types;
        JSONArray seeded = data.optJSONArray("referrals");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            referrals.add(seeded.getJSONObject(i));
        }
    }

    // ---------------------------------------------------------------- recommender types

    /** enum-recommendation-types: every kind of recommender the service knows. */
    JSONObject recommendationTypes() throws JSONException {
        synchronized (state) {
            return new JSONObject().put("types", new JSONArray(recommendationTypes.toString()));
        }
    }

    private boolean knownRecommendationType(String id) throws JSONException {
        for (int i = 0; i < recommendationTypes.length(); i++) {
            if (recommendationTypes.getJSONObject(i).optString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- invitations

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private JSONObject courierWithPhone(String digits) throws JSONException {
        for (JSONObject courier : state.courierRecords()) {
            if (digits(courier.getJSONObject("profile").optString("phone")).equals(digits)) {
                return courier;
            }
        }
        return null;
    }

    /**
     * send-sms: invites a friend by SMS. The phone must be a full 11-digit number that is neither
     * a courier's nor invited before.
     */
    JSONObject invite(int courierId, String phone) throws JSONException {
        synchronized (state) {
            String digits = digits(phone);
            if (digits.length() != 11) {
                throw new State.ApiError(State.INVALID_PHONE, "Phone number must have 11 digits");
            }
            if (courierWithPhone(digits) != null) {
                throw new State.ApiError(State.PHONE_DUPLICATE, "This phone number is already registered");
            }
            for (JSONObject referral : referrals) {
                if (referral.getString("phone").equals(digits)) {
                    throw new State.ApiError(State.PHONE_DUPLICATE, "This phone number has already been invited");
                }
            }
            referrals.add(new JSONObject().put("courier_id", courierId).put("phone", digits).put("date", State.isoNow()));
            return new JSONObject().put("phone", digits);
        }
    }

    /** How far an invited phone has come: registered, approved, done with REFERRAL_ORDERS orders. */
    private JSONObject renderReferral(JSONObject referral, List<JSONObject> orders) throws JSONException {
        JSONObject out = new JSONObject().put("phone", referral.getString("phone"));
        JSONObject courier = courierWithPhone(referral.getString("phone"));
        if (courier == null) {
            return out.put("email", JSONObject.NULL).put("status", NOT_REGISTERED);
        }
        JSONObject profile = courier.getJSONObject("profile");
        out.put("email", profile.optString("email"));
        if (!profile.optBoolean("approved")) {
            return out.put("status", REGISTERED);
        }
        int completed = 0;
        for (JSONObject order : orders) {
            if (order.optInt("courier_id", -1) == courier.getInt("id") && State.COMPLETED.equals(order.getString("state"))) {
                completed++;
            }
        }
        return out.put("status", completed >= REFERRAL_ORDERS ? COMPLETE : APPROVED);
    }

    // ---------------------------------------------------------------- what the profile derives

    private static long earning(JSONObject order) {
        return order.has("bid_amount") ? order.optLong("bid_amount") : order.optLong("payment_courier");
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }

    /**
     * Called by State.profile on the copy it sends: order counts and earnings (total, last 7 and
     * 30 days by completed_at, per calendar month), the referrals of the courier, and the AliPay
     * payment of a negative service balance.
     */
    void decorate(int courierId, JSONObject profile, List<JSONObject> orders) throws JSONException {
        long now = System.currentTimeMillis();
        int completed = 0, cashed = 0;
        long earned = 0, week = 0, month = 0;
        TreeMap<YearMonth, long[]> months = new TreeMap<YearMonth, long[]>();
        for (JSONObject order : orders) {
            if (order.optInt("courier_id", -1) != courierId || !State.COMPLETED.equals(order.getString("state"))) {
                continue;
            }
            long pay = earning(order);
            completed++;
            cashed += order.optInt("payment_method") == 1 ? 1 : 0;
            earned += pay;
            if (!order.optString("completed_at").isEmpty()) {
                OffsetDateTime at = OffsetDateTime.parse(order.getString("completed_at"));
                long age = now - at.toInstant().toEpochMilli();
                week += age <= 7 * DAY ? pay : 0;
                month += age <= 30 * DAY ? pay : 0;
                YearMonth key = YearMonth.from(at);
                if (!months.containsKey(key)) {
                    months.put(key, new long[2]);
                }
                months.get(key)[0] += pay;
                months.get(key)[1]++;
            }
        }
        JSONArray monthList = new JSONArray();
        for (Map.Entry<YearMonth, long[]> e : months.entrySet()) {
            monthList.put(new JSONObject().put("month", e.getKey().atDay(1).toString())
                    .put("earnings", String.valueOf(e.getValue()[0])).put("orders_count", e.getValue()[1]));
        }
        profile.put("orders_count", completed);
        profile.put("statistics", new JSONObject().put("orders_total", completed).put("orders_cashed", cashed)
                .put("orders_cashless", completed - cashed)
                .put("earned", new JSONObject().put("total", String.valueOf(earned)).put("week", String.valueOf(week))
                        .put("month", String.valueOf(month)))
                .put("months", monthList));

        JSONArray own = new JSONArray();
        for (JSONObject referral : referrals) {
            if (referral.getInt("courier_id") == courierId) {
                own.put(renderReferral(referral, orders));
            }
        }
        profile.put("referrals", own);

        double balance = profile.optDouble("balance", 0);
        if (balance < 0) {
            // A new payment id whenever the debt changes, so a payment made for an older debt
            // is not taken for this one.
            String debt = amount(-balance);
            String id = "AP" + courierId + "-" + debt.replace('.', '_');
            profile.put("alipay_payment_id", id).put("alipay_payment_amount", debt)
                    .put("alipay_payment_query_str", "out_trade_no=" + id + "&total_amount=" + debt
                            + "&subject=Courier+balance+debt&product_code=QUICK_MSECURITY_PAY");
        }
    }

    // ---------------------------------------------------------------- profile-change-info checks

    /**
     * Refuses a change before anything is applied: a malformed or taken e-mail, a passport
     * number another courier has, a recommender with an unknown type or a bad phone, and the
     * timetable switch where scheduled work is not open to the courier (not offered, or not yet
     * approved) or with a value other than 0/1.
     */
    void checkChanges(int courierId, JSONObject profile, Map<String, String> changes) throws JSONException {
        lastChanges.put(courierId, new java.util.LinkedHashMap<String, String>(changes));
        String timetable = changes.get(TIMETABLE);
        if (timetable != null) {
            if (!profile.has(TIMETABLE) || !profile.optBoolean("approved")) {
                throw new State.ApiError(TIMETABLE_NOT_ALLOWED, "Scheduled work is open to approved couriers only");
            }
            if (!timetable.equals("0") && !timetable.equals("1")) {
                throw new State.ApiError(TIMETABLE_BAD_REQUEST, "is_timetable_enabled must be 0 or 1");
            }
        }
        String email = changes.get("email");
        if (email != null) {
            if (!EMAIL.matcher(email).matches()) {
                throw new State.ApiError(INVALID_EMAIL, "The e-mail address is not valid");
            }
            for (JSONObject courier : state.courierRecords()) {
                if (courier.getInt("id") != courierId && email.equalsIgnoreCase(courier.getJSONObject("profile").optString("email"))) {
                    throw new State.ApiError(State.EMAIL_DUPLICATE, "This e-mail is already registered");
                }
            }
        }
        String passport = changes.get("passport_number");
        if (passport != null) {
            for (JSONObject courier : state.courierRecords()) {
                if (courier.getInt("id") != courierId
                        && passport.equalsIgnoreCase(courier.getJSONObject("profile").optString("passport_number"))) {
                    throw new State.ApiError(PASSPORT_ALREADY_EXISTS, "This passport number is already registered");
                }
            }
        }
        for (Map.Entry<String, String> e : changes.entrySet()) {
            if (e.getKey().matches("recomm\\[[0-9]+\\]\\[author_type\\]") && !knownRecommendationType(e.getValue())) {
                throw new State.ApiError(State.ACTION_DENIED, "Unknown recommender type " + e.getValue());
            }
            if (e.getKey().matches("recomm\\[[0-9]+\\]\\[author_phone\\]") && digits(e.getValue()).length() != 11) {
                throw new State.ApiError(State.INVALID_PHONE, "The recommender's phone must have 11 digits");
            }
        }
    }

    // ---------------------------------------------------------------- photos

    /**
     * profile-photos (face_photo) and profile-selfie-photo (selfie_photo): keeps the picture as
     * one of the courier's files and answers with its URL under the profile key.
     */
    JSONObject uploadPhoto(int courierId, String key, byte[] picture) throws JSONException {
        synchronized (state) {
            if (picture == null || picture.length == 0) {
                throw new State.ApiError(PHOTO_UPLOAD_ERROR, "No picture came");
            }
            JSONObject profile = state.courierRecord(courierId).getJSONObject("profile");
            JSONArray editable = profile.optJSONArray("editable_fields");
            boolean allowed = false;
            for (int i = 0; editable != null && i < editable.length(); i++) {
                allowed |= key.equals(editable.getString(i));
            }
            if (!allowed) {
                throw new State.ApiError(State.ACTION_DENIED, "This photo cannot be changed");
            }
            String path = "/files/" + courierId + "/" + key + "-" + nextPhoto++ + ".jpg";
            state.storeFile(path, picture);
            String url = state.baseUrl() + path.substring(1);
            profile.put(key, url);
            return new JSONObject().put(key, url);
        }
    }

    /** A courier's own files (/files/<courier id>/...) go only to a session of that courier. */
    boolean mayRead(String path, Integer courierId) {
        Matcher m = OWN_FILE.matcher(path);
        return !m.matches() || (courierId != null && m.group(1).equals(String.valueOf(courierId)));
    }

    // ---------------------------------------------------------------- balance histories

    /**
     * get-balance-details: the courier's movements of one balance (service, portal or points;
     * a transaction without "type" is a service one), newest first, page (from 0) of page-size.
     */
    JSONObject balanceDetails(int courierId, String type, String page, String pageSize, List<JSONObject> transactions)
            throws JSONException {
        boolean known = false;
        for (String[] balance : BALANCES) {
            known |= balance[0].equals(type);
        }
        if (!known) {
            throw new State.ApiError(State.ACTION_DENIED, "Unknown balance " + type);
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : transactions) {
            if (t.getInt("courier_id") == courierId && t.optString("type", "service").equals(type)) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return OffsetDateTime.parse(b.optString("date")).compareTo(OffsetDateTime.parse(a.optString("date")));
            }
        });
        int size = pageSize == null ? 20 : Integer.parseInt(pageSize);
        int from = (page == null ? 0 : Integer.parseInt(page)) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < list.size() && i < from + size; i++) {
            JSONObject item = new JSONObject(list.get(i).toString());
            item.remove("courier_id");
            item.remove("type");
            out.put(item);
        }
        return new JSONObject().put("transactions", out);
    }

    // ---------------------------------------------------------------- test hooks

    /** The pairs the courier with this phone last sent to profile-change-info, or null. */
    public Map<String, String> lastChange(String phone) throws JSONException {
        synchronized (state) {
            JSONObject courier = courierWithPhone(digits(phone));
            return courier == null ? null : lastChanges.get(courier.getInt("id"));
        }
    }

    /** The back office changes a profile value of the courier with this phone (null removes it). */
    public void setProfileValue(String phone, String key, Object value) throws JSONException {
        synchronized (state) {
            JSONObject profile = courierWithPhone(digits(phone)).getJSONObject("profile");
            if (value == null) {
                profile.remove(key);
            } else {
                profile.put(key, value);
            }
        }
    }

    /** The stored picture behind the courier's photo under this profile key, or null. */
    public byte[] photo(String phone, String key) throws JSONException {
        synchronized (state) {
            String url = courierWithPhone(digits(phone)).getJSONObject("profile").optString(key);
            return url.startsWith(state.baseUrl()) ? state.file("/" + url.substring(state.baseUrl().length())) : null;
        }
    }

    /** The phones the courier with this phone has invited, oldest first. */
    public List<String> invitedBy(String phone) throws JSONException {
        synchronized (state) {
            JSONObject courier = courierWithPhone(digits(phone));
            List<String> phones = new ArrayList<String>();
            for (JSONObject referral : referrals) {
                if (courier != null && referral.getInt("courier_id") == courier.getInt("id")) {
                    phones.add(referral.getString("phone"));
                }
            }
            return phones;
        }
    }
}
