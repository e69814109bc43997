/*
 * Builds a courier-side view of a delivery order from one server JSON object and exposes it mostly
 * through getters. The constructor reads everything in a single pass. It maps numeric codes to
 * enums, leaves optional keys null or at defaults, turns money strings into Money/Points through
 * MoneyFactory, and moves timed-order timestamps onto the device clock. Any failure is logged,
 * reported and rethrown as IllegalArgumentException. The route addresses are kept in server order,
 * and the first unfinished one is fixed as the next address. Two transient timer flags, set from
 * outside, combine with the parsed start and end times to drive the timer methods.
 */
package com.zenberel.delivery.model;

import android.content.Context;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.localization.money.Points;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order implements Serializable {
    /**
     * Changing this value makes previously serialized Order objects fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3311190449180600019L;
    private String id;
    private Type type;
    private String name;
    private String matter;
    private int totalWeight;
    private String totalWeightLabel;
    /**
     * Route points in server order. The constructor rejects an empty array, so getFinishAddress
     * can index the last element without a size check.
     */
    private ArrayList<Address> addresses;
    /**
     * Set only in the constructor to the first unfinished address, or to the last address when all
     * are finished. It is not recomputed when an Address later changes state.
     */
    private Address nextAddress;
    private String note;
    private String privateNote;
    private String dostavistaNote;

    private PaymentMethod paymentMethod;
    @Deprecated
    private BackPaymentMethod backpaymentMethod;
    private int payment;
    @Deprecated
    private int value;
    private double commisionPercent;
    /**
     * Holds AMOUNT_UNKNOWN whenever "payment_courier" is absent or JSON null, so callers must test
     * for -1 before using it as an amount.
     */
    private int paymentCourierShare = AMOUNT_UNKNOWN;
    private String contactPerson;
    private String contactPhone;
    private String contactPhoneAlt;
    private String dispatcherPhone;
    /**
     * At most one of the three vehicle flags is true, because all three are derived from the
     * single "require_car" code.
     */
    private boolean requaresCar;
    private boolean requaresMoto;
    private boolean requaresGazel;

    /**
     * Built from the same JSON object as the rest of the order; getTotalCost falls back to zero
     * only when this is null.
     */
    private OrderMonetaryData orderMonetaryData;


    /**
     * Each Money/Points field stays null when its "list_" or "detail_" key is absent or JSON null,
     * so its getter may return null.
     */
    private Money totalCurrency;
    private Points totalPoints;
    private Money currencyToBalance;
    private Points pointsToBalance;
    /**
     * Unlike the Money fields, a missing tax or percent stays 0.0 rather than null.
     */
    private double tax;
    private Money currencyEarnings;
    private Money currencyFromClient;
    private Money currencyCommission;
    private Money currencyCommissionToPay;
    private Money currencyCommissionFromBalance;
    private Points pointsCommissionFromBalance;
    private Money currencyToHold;
    private Money currencyFromClientForDelivery;
    private Money currencyFromClientForService;
    private double currencyCommissionPercent;

    // optional
    private boolean buyout;
    private boolean recruiting;
    private boolean requaresLifting;
    private boolean requaresReceipt;
    private int distance;
    private int duration;
    private boolean isAuction;
    /**
     * Null means the key was missing or null, which is different from a zero rating.
     */
    private Integer rating;
    private String ratingComment;
    private String takingComment;
    private Bid bid;
    private String backpaymentDetails;
    private Money backpaymentAmount;
    private boolean backpaymentComplete;
    private boolean backpaymentPhotoRequired;
    private Money takingAmount;
    private Money buyoutAmount;
    private boolean denied;
    private String denyReason;
    private int version;

    // timed
    private boolean timed;
    private Money timedHourPrice;
    private Money timedDropoffPrice;
    private Date timedStart;
    private Date timedEnd;
    /**
     * Transient, so these two flags come back false after deserialization. Only the setters below
     * change them.
     */
    private transient boolean timedStopped;
    private transient boolean timedWaitingForStart;
    /**
     * Null when "bids_count" is missing, so an unknown count can be told apart from zero.
     */
    private Integer bidsCount;

    private Integer givenClientRating;
    private double orderAbandonFee;
    private int orderAbandonMinutes;
    private String givenClientComment;

    private boolean isFinancialDelivery;

    /**
     * Allocated only when the JSON carries "order_abandon_methods", so getAbandonMethods may
     * return null.
     */
    private List<OrderAbandonMethod> abandonMethods;
    /**
     * Allocated up front and only appended to, so getCourierInstructions returns an empty list
     * rather than null when there are no codes.
     */
    private List<String> courierInstructions = new ArrayList<String>();
    private int status;
    private CourierToDoList courierToDoList;


    // --------------------------------------------------------------
    public static final int AMOUNT_UNKNOWN = -1;

    public enum Type {
        AVAILABLE(1),
        ACTIVE(2),
        COMPLETED(3),
        ;

        private int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the three codes. An unknown code is logged and falls back to AVAILABLE
         * instead of throwing, so fromValue(7) returns AVAILABLE.
         */
        public static Type fromValue(int value) {
            for (Type t : values()) {
                if (t.value == value) {
                    return t;
                }
            }

            Log.d("Dostavista", "cannot find type for value: " + value);
            return AVAILABLE;
        }
    }

    public enum PaymentMethod {
        CASH(1),
        QIWI(2),
        ON_ACCOUNT(3),
        ;

        private int val;

        PaymentMethod(int val) {
            this.val = val;
        }

        /**
         * Unknown codes map silently to CASH. For example, fromVal(0) and fromVal(9) both return
         * CASH.
         */
        public static PaymentMethod fromVal(int val) {
            for (PaymentMethod p : PaymentMethod.values()) {
                if (p.val == val) {
                    return p;
                }
            }
            return CASH;
        }
    }

    /**
     * Each constant pairs a numeric code with a string resource, which getTitle resolves through
     * the supplied Context.
     */
    public enum BackPaymentMethod {
        VIRTUAL_MONEY(1, R.string.backpayment_method_vitual_money),
        CREADIT_CARD(2, R.string.backpayment_method_credit_card),
        BUYOUT(3, R.string.backpayment_method_buyout),
        ;

        private int val;
        private int titleRes;

        BackPaymentMethod(int val, int titleRes) {
            this.val = val;
            this.titleRes = titleRes;
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

        /**
         * Unlike the other two lookups, an unknown code returns null, so callers must handle null.
         */
        public static BackPaymentMethod fromVal(int val) {
            for (BackPaymentMethod p : BackPaymentMethod.values()) {
                if (p.val == val) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * The type comes from the caller, not from the JSON. Every step runs inside one try block, so
     * a missing required key, a bad value or an empty route all end in the same
     * IllegalArgumentException, with the original exception as its cause.
     */
    public Order(Type type, JSONObject obj) {
        try {
            // JSONObject.get throws when a key is absent, so keys read this way without an isNull
            // guard are required. A JSON null still passes get and reaches ParseUtils as
            // JSONObject.NULL.
            this.id = ParseUtils.objToStr(obj.get("order_id"));
            this.type = type;

            this.name = ParseUtils.objToStr(obj.get("order_name"));

            this.matter = ParseUtils.objToStr(obj.get("matter"));

            this.totalWeight = ParseUtils.objToInt(obj.get("total_weight"));

            // isNull is true both for a missing key and for an explicit JSON null, so optional
            // strings simply stay null.
            if (!obj.isNull("total_weight_label")) {
                this.totalWeightLabel = ParseUtils.objToStr(obj.get("total_weight_label"));
            }


            this.addresses = new ArrayList<Address>(4);
            // getJSONArray throws if "points" is missing or is not an array.
            JSONArray points = obj.getJSONArray("points");
            if (points.length() == 0) {
                // This is caught by the outer catch and wrapped again, so the caller sees "Cannot
                // create order" with this message as the cause.
                throw new IllegalArgumentException("Cannot create order with 0 addresses");
            }

            // Keeps server order, and picks the first address whose isFinished is false. For
            // points [finished, unfinished, unfinished], nextAddress is the second one.
            for (int i = 0; i < points.length(); ++i) {
                Address addr = new Address(points.getJSONObject(i));
                addresses.add(addr);
                if (nextAddress == null && !addr.isFinished()) {
                    nextAddress = addr;
                }
            }

            // When every address is finished, the last one is used, so nextAddress is never null
            // once construction succeeds.
            if (nextAddress == null) {
                nextAddress = addresses.get(addresses.size() - 1);
            }

            this.note = ParseUtils.objToStr(obj.get("note"));

            if (!obj.isNull("note_for_courier")) {
                this.privateNote = ParseUtils.objToStr(obj.get("note_for_courier"));
            }

            if (!obj.isNull("note_for_order")) {
                this.dostavistaNote = ParseUtils.objToStr(obj.get("note_for_order"));
            }

            // An unknown "payment_method" code becomes CASH through fromVal.
            this.paymentMethod = PaymentMethod.fromVal(ParseUtils.objToInt(obj.get("payment_method")));

            // A missing share is stored as AMOUNT_UNKNOWN.
            if (obj.isNull("payment_courier")) {
                this.paymentCourierShare = AMOUNT_UNKNOWN;
            }
            else {
                this.paymentCourierShare = ParseUtils.objToInt(obj.get("payment_courier"));
            }

            // A missing or null commission is stored as 0.0 rather than left unknown.
            if (obj.isNull("commission")) {
                this.commisionPercent = 0.0;
            }
            else {
                this.commisionPercent = ParseUtils.objToDouble(obj.get("commission"));
            }

            if (!obj.isNull("contact_persone")) {
                this.contactPerson = ParseUtils.objToStr(obj.get("contact_persone"));
            }

            if (!obj.isNull("phone")) {
                this.contactPhone = ParseUtils.objToStr(obj.get("phone"));
            }

            if (!obj.isNull("phone_alt")) {
                this.contactPhoneAlt = ParseUtils.objToStr(obj.get("phone_alt"));
            }

            if (!obj.isNull("dispatcher_phone")) {
                this.dispatcherPhone = ParseUtils.objToStr(obj.get("dispatcher_phone"));
            }

            // Maps 1 to car, 2 to gazel and 3 to moto. Any other code, including 0, clears all
            // three flags. For example, a code of 2 sets only requaresGazel.
            int reqCarInt = ParseUtils.objToInt(obj.get("require_car"));

            if (reqCarInt == 1) {
                requaresCar = true;
                requaresGazel = false;
                requaresMoto = false;
            }
            else if (reqCarInt == 2) {
                requaresCar = false;
                requaresGazel = true;
                requaresMoto = false;
            }
            else if (reqCarInt == 3) {
                requaresMoto = true;
                requaresCar = false;
                requaresGazel = false;
            }
            else {
                requaresMoto = false;
                requaresCar = false;
                requaresGazel = false;
            }

            // OrderMonetaryData parses the same object. Its exceptions are caught by the outer
            // catch like any other failure.
            this.orderMonetaryData = new OrderMonetaryData(obj);
            // Money strings are read with getString and converted by MoneyFactory; createPoints is
            // used for the "points" keys and createMoney for the "currency" keys.
            if (!obj.isNull("list_currency")) {
                this.totalCurrency = MoneyFactory.createMoney(obj.getString("list_currency"));
            }
            if (!obj.isNull("list_points")) {
                this.totalPoints = MoneyFactory.createPoints(obj.getString("list_points"));
            }
            if (!obj.isNull("detail_currency_to_balance")) {
                this.currencyToBalance = MoneyFactory.createMoney(obj.getString("detail_currency_to_balance"));
            }
            if (!obj.isNull("detail_points_to_balance")) {
                this.pointsToBalance = MoneyFactory.createPoints(obj.getString("detail_points_to_balance"));
            }
            if (!obj.isNull("detail_tax")) {
                this.tax = ParseUtils.objToDouble(obj.get("detail_tax"));
            }
            if (!obj.isNull("detail_currency_earnings")) {
                this.currencyEarnings = MoneyFactory.createMoney(obj.getString("detail_currency_earnings"));
            }
            if (!obj.isNull("detail_currency_from_client")) {
                this.currencyFromClient = MoneyFactory.createMoney(obj.getString("detail_currency_from_client"));
            }
            if (!obj.isNull("detail_currency_commission")) {
                this.currencyCommission = MoneyFactory.createMoney(obj.getString("detail_currency_commission"));
            }
            if (!obj.isNull("detail_currency_commission_to_pay")) {
                this.currencyCommissionToPay = MoneyFactory.createMoney(obj.getString("detail_currency_commission_to_pay"));
            }
            if (!obj.isNull("detail_currency_commission_from_balance")) {
                this.currencyCommissionFromBalance = MoneyFactory.createMoney(obj.getString("detail_currency_commission_from_balance"));
            }
            if (!obj.isNull("detail_points_commission_from_balance")) {
                this.pointsCommissionFromBalance = MoneyFactory.createPoints(obj.getString("detail_points_commission_from_balance"));
            }
            if (!obj.isNull("detail_currency_to_hold")) {
                this.currencyToHold = MoneyFactory.createMoney(obj.getString("detail_currency_to_hold"));
            }
            if (!obj.isNull("detail_currency_from_client_for_delivery")) {
                this.currencyFromClientForDelivery = MoneyFactory.createMoney(obj.getString("detail_currency_from_client_for_delivery"));
            }
            if (!obj.isNull("detail_currency_from_client_for_service")) {
                this.currencyFromClientForService = MoneyFactory.createMoney(obj.getString("detail_currency_from_client_for_service"));
            }
            if (!obj.isNull("detail_currency_commission_percent")) {
                this.currencyCommissionPercent = ParseUtils.objToDouble(obj.get("detail_currency_commission_percent"));
            }

            if (!obj.isNull("is_buyout")) {
                this.buyout = ParseUtils.objToBoolean(obj.get("is_buyout"));
            }

            if (!obj.isNull("is_recruiting")) {
                this.recruiting = ParseUtils.objToBoolean(obj.get("is_recruiting"));
            }

            // These five keys have no isNull guard, so they must be present.
            this.requaresLifting = ParseUtils.objToBoolean(obj.get("require_loading"));

            this.requaresReceipt = ParseUtils.objToBoolean(obj.get("needs_receipt"));

            this.distance = ParseUtils.objToInt(obj.get("distance"));

            this.duration = ParseUtils.objToInt(obj.get("duration"));

            this.isAuction = ParseUtils.objToBoolean(obj.get("is_auction"));

            if (!obj.isNull("courier_rating")) {
                this.rating = ParseUtils.objToInt(obj.get("courier_rating"));
            }

            if (!obj.isNull("courier_rating_comment")) {
                this.ratingComment = ParseUtils.objToStr(obj.get("courier_rating_comment"));
            }

            if (!obj.isNull("taking_comment")) {
                this.takingComment = ParseUtils.objToStr(obj.get("taking_comment"));
            }

            if (!obj.isNull("bid_amount")) {
                // Only the amount comes from the JSON; the second Bid argument is always 0 here.
                this.bid = new Bid(ParseUtils.objToInt(obj.get("bid_amount")), 0);
            }

            if (!obj.isNull("backpayment_details")) {
                this.backpaymentDetails = ParseUtils.objToStr(obj.get("backpayment_details"));
            }

            if (!obj.isNull("backpayment_amount")) {
                this.backpaymentAmount = MoneyFactory.createMoney(obj.getString("backpayment_amount"));
            }

            if (!obj.isNull("backpayment_complete")) {
                this.backpaymentComplete = ParseUtils.objToBoolean(obj.get("backpayment_complete"));
            }

            if (!obj.isNull("is_backpayment_photo_required")) {
                this.backpaymentPhotoRequired = ParseUtils.objToBoolean(obj.get("is_backpayment_photo_required"));
            }

            if (!obj.isNull("taking_amount")) {
                this.takingAmount = MoneyFactory.createMoney(ParseUtils.objToStr(obj.get("taking_amount")));
            }

            if (!obj.isNull("buyout_amount")) {
                this.buyoutAmount = MoneyFactory.createMoney(ParseUtils.objToStr(obj.get("buyout_amount")));
            }

            // A missing or null "denied" flag means the order is not denied.
            if (obj.isNull("denied")) {
                this.denied = false;
            }
            else {
                this.denied = ParseUtils.objToBoolean(obj.get("denied"));
            }

            if (!obj.isNull("deny_reason")) {
                this.denyReason = ParseUtils.objToStr(obj.get("deny_reason"));
            }

            // A missing version is stored as 0.
            if (!obj.isNull("version")) {
                this.version = ParseUtils.objToInt(obj.get("version"));
            }
            else {
                this.version = 0;
            }

            // timed
            if (!obj.isNull("is_timed")) {
                this.timed = ParseUtils.objToBoolean(obj.get("is_timed"));
                if (this.timed) {
                    this.timedHourPrice = MoneyFactory.createMoney(obj.getString("timed_hour_price"));
                    this.timedDropoffPrice =  MoneyFactory.createMoney(obj.getString("timed_dropoff_price"));

                    if (!obj.isNull("timing_start")) {
                        // Server timestamps are moved onto the device clock using the server's
                        // "time_now", which becomes required whenever "timing_start" is present.
                        // Example: server time_now is 12:00:00, the device reads 12:02:00 and
                        // timing_start is 11:50:00. The 120000 ms gap is at least 30 s, so
                        // timedStart becomes 11:52:00 device time, and getTimerElapsed at that
                        // moment yields the server's 10 minutes.
                        long created = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("timing_start"))).getTime();
                        long serverNow = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("time_now"))).getTime();
                        long now = new Date().getTime();
                        // shift server time to device time when the clocks differ by 30 seconds or more
                        if (Math.abs(now - serverNow) < 30000) {
                            this.timedStart = new Date(created);
                        }
                        else {
                            this.timedStart = new Date(now - serverNow + created);
                        }
                    }
                    else {
                        this.timedStart = null;
                    }

                    if (!obj.isNull("finish_datetime")) {
                        // Same shift as for the start time, applied to the finish time; "time_now"
                        // is again required here.
                        long finished = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("finish_datetime"))).getTime();
                        long serverNow = SharedDateFormatter.getTimeAsUtc(ParseUtils.objToStr(obj.get("time_now"))).getTime();
                        long now = new Date().getTime();
                        // shift server time to device time when the clocks differ by 30 seconds or more
                        if (Math.abs(now - serverNow) < 30000) {
                            this.timedEnd = new Date(finished);
                        }
                        else {
                            this.timedEnd = new Date(now - serverNow + finished);
                        }
                    }
                    else {
                        this.timedEnd = null;
                    }
                }
            }
            else {
                // With timed false, timedStart and timedEnd stay null, so getTimerElapsed returns
                // 0.
                this.timed = false;
            }

            if (!obj.isNull("bids_count")) {
                this.bidsCount = ParseUtils.objToInt(obj.get("bids_count"));
            }
            else {
                this.bidsCount = null;
            }

            if (obj.isNull("rating_from_courier")) {
                this.givenClientRating = null;
            }
            else {
                this.givenClientRating = ParseUtils.objToInt(obj.get("rating_from_courier"));
            }

            if (!obj.isNull("order_abandon_fee")) {
                this.orderAbandonFee = ParseUtils.objToDouble(obj.get("order_abandon_fee"));
            }

            if (!obj.isNull("order_abandon_minutes")) {
                this.orderAbandonMinutes = ParseUtils.objToInt(obj.get("order_abandon_minutes"));
            }

            if (!obj.isNull("comment_from_courier")) {
                this.givenClientComment = ParseUtils.objToStr(obj.get("comment_from_courier"));
            }

            if (!obj.isNull("is_financial_delivery")) {
                this.isFinancialDelivery = ParseUtils.objToBoolean(obj.get("is_financial_delivery"));
            }

            if (!obj.isNull("order_abandon_methods")) {
                // Each string is converted with OrderAbandonMethod.fromString, keeping the
                // server's order.
                abandonMethods = new ArrayList<OrderAbandonMethod>(4);
                JSONArray array = obj.getJSONArray("order_abandon_methods");
                for (int i = 0; i < array.length(); ++i) {
                    abandonMethods.add(OrderAbandonMethod.fromString(ParseUtils.objToStr(array.getString(i))));
                }
            }

            if (!obj.isNull("courier_instruction_codes")) {
                JSONArray array = obj.getJSONArray("courier_instruction_codes");
                // Codes are kept as raw strings in server order and appended to the list allocated
                // at the field.
                for (int i = 0; i < array.length(); ++i) {
                    String code = ParseUtils.objToStr(array.getString(i));
                    courierInstructions.add(code);
                }
            }

            // Status stays 0 when the key is missing or null.
            if (!obj.isNull("status")) {
                this.status = ParseUtils.objToInt(obj.getInt("status"));
            }

            if (!obj.isNull("courier_todo_list")) {
                this.courierToDoList = new CourierToDoList(obj.getJSONArray("courier_todo_list"));
            }
        }
        catch (Exception e) {
            // Failures are logged locally and sent through Log.sendException before being
            // rethrown. Catching Exception means JSON, ParseUtils, MoneyFactory and
            // nested-constructor errors all surface the same way.
            com.zenberel.utils.Log.d("cannot parse: " + getClass().getSimpleName());
            com.zenberel.utils.Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
            throw new IllegalArgumentException("Cannot create order", e);
        }
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getMatter() {
        return matter;
    }

    public int getTotalWeight() {
        return totalWeight;
    }

    public String getTotalWeightLabel() {
        return totalWeightLabel;
    }

    /**
     * Returns the first route point. The null branch is only reachable if the list is empty, which
     * the constructor prevents.
     */
    public Address getStartAdress() {
        return addresses.size() > 0 ? addresses.get(0) : null;
    }

    public Address getFinishAddress() {
        // Throws IndexOutOfBoundsException if the list is empty; a constructed Order always has at
        // least one address.
        return addresses.get(addresses.size() - 1);
    }

    /**
     * Linear scan that returns the first address with an equal id, or null when none matches. With
     * duplicate ids, the earlier one wins.
     */
    public Address getAddress(String id) {
        for (Address a : addresses) {
            if (a.getId().equals(id)) {
                return a;
            }
        }
        return null;
    }

    public ArrayList<Address> getAddresses() {
        // Returns a copy of the list, so reordering or removing entries does not affect this
        // order. The Address objects themselves are shared.
        return new ArrayList<Address>(addresses);
    }

    /**
     * Checks isFinished on every call, so unlike nextAddress this reflects later changes to the
     * addresses.
     */
    public int getRemainingAddressesCount() {
        int count = 0;
        for (Address a : addresses) {
            if (!a.isFinished()) {
                ++count;
            }
        }
        return count;
    }

    public Address getNextAddress() {
        return nextAddress;
    }

    /**
     * Returns the earliest dateStart over all addresses, in epoch milliseconds, or the current
     * time if the list is empty. For starts at 10:00, 09:30 and 11:00, it returns 09:30.
     */
    public long getStartDate() {
        if (addresses.size() == 0) {
            return new Date().getTime();
        }
        Date earliest = addresses.get(0).getDateStart();
        for (Address a : addresses) {
            if (earliest.after(a.getDateStart())) {
                earliest = a.getDateStart();
            }
        }
        return earliest.getTime();
    }

    /**
     * Like getStartDate, but skips finished addresses. Returns null when every address is
     * finished.
     */
    public Date getNextDate() {
        Date earliest = null;
        for (Address a : addresses) {
            if (a.isFinished()) {
                continue;
            }
            if (earliest == null || earliest.after(a.getDateStart())) {
                earliest = a.getDateStart();
            }
        }
        return earliest;
    }

    public String getNote() {
        return note;
    }

    public String getPrivateNote() {
        return privateNote;
    }

    public String getDostavistaNote() {
        return dostavistaNote;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public int getPayment() {
        return payment;
    }

    public double getCommisionPercent() {
        return commisionPercent;
    }

    public int getPaymentCourierShare() {
        return paymentCourierShare;
    }

    public String getContactPerson() {
        // Falls back to the start address's person when "contact_persone" was missing, and to an
        // empty string only if there is no start address.
        return contactPerson == null ? (getStartAdress() == null ? "" : getStartAdress().getPerson()) : contactPerson;
    }

    public String getContactPhone() {
        // Same fallback as getContactPerson, using the start address's phone.
        return contactPhone == null ? (getStartAdress() == null ? "" : getStartAdress().getPhone()) : contactPhone;
    }

    @Deprecated
    public Money getTotalCurrency() {
        return totalCurrency;
    }

    public BigDecimal getTotalCost() {
        // Returns zero as a BigDecimal only when orderMonetaryData is null.
        return orderMonetaryData != null ? orderMonetaryData.getTotalCost() : new BigDecimal(0);
    }

    public Points getTotalPoints() {
        return totalPoints;
    }

    public Money getCurrencyToBalance() {
        return currencyToBalance;
    }

    public double getTax() {
        return tax;
    }

    public Points getPointsToBalance() {
        return pointsToBalance;
    }

    public Money getCurrencyEarnings() {
        return currencyEarnings;
    }

    public Money getCurrencyCommission() {
        return currencyCommission;
    }

    public Money getCurrencyFromClient() {
        return currencyFromClient;
    }

    public Money getCurrencyCommissionToPay() {
        return currencyCommissionToPay;
    }

    public Money getCurrencyCommissionFromBalance() {
        return currencyCommissionFromBalance;
    }

    public Points getPointsCommissionFromBalance() {
        return pointsCommissionFromBalance;
    }

    public String getContactPhoneAlt() {
        return contactPhoneAlt;
    }

    public boolean isCarRequared() {
        return requaresCar;
    }

    public boolean isGazelRequired() {
        return requaresGazel;
    }

    public boolean isRequaresMoto() {
        return requaresMoto;
    }

    public boolean isLiftingRequared() {
        return requaresLifting;
    }

    public boolean isReceiptRequared() {
        return requaresReceipt;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isAuction() {
        return isAuction;
    }

    public Integer getRating() {
        return rating;
    }

    public String getRatingComment() {
        return ratingComment;
    }

    public String getTakingComment() {
        return takingComment;
    }

    public Bid getBid() {
        return bid;
    }

    public String getBackpaymentDetails() {
        return backpaymentDetails;
    }

    public Money getBackpaymentAmount() {
        return backpaymentAmount;
    }

    public boolean isBackpaymentCompelete() {
        // Returns true whenever Money.isEmpty(backpaymentAmount) holds, whatever the flag says.
        // Otherwise it returns the parsed "backpayment_complete" value, which is false if that key
        // was absent.
        if (Money.isEmpty(backpaymentAmount)) {
            return true;
        }

        return backpaymentComplete;
    }

    @Deprecated
    public int getValue() {
        return value;
    }

    public boolean isDenied() {
        return denied;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public int getVersion() {
        return version;
    }

    public boolean isTimed() {
        return timed;
    }

    /**
     * Uses the finish address's time window, not the timer. The absolute difference is truncated
     * to whole minutes, so a window of 90 min 59 s gives 90.
     */
    public int getTimedMinutes() {
        if (this.addresses.size() == 0) {
            return 0;
        }
        else {
            long millis = Math.abs(getFinishAddress().getDateEnd().getTime() - getFinishAddress().getDateStart().getTime());
            return (int)(millis / 1000 / 60);
        }
    }

    public Money getTimedDropoffPrice() {
        return timedDropoffPrice;
    }

    public Money getTimedHourPrice() {
        return timedHourPrice;
    }

    /**
     * True when the timer is waiting for its start or has a start time, unless it was marked
     * stopped. A stopped timer with a start time is therefore disabled.
     */
    public boolean isTimerEnabled() {
        return (timedWaitingForStart || timedStart != null) && !timedStopped;
    }

    public Money getCurrencyToHold() {
        return currencyToHold;
    }

    /**
     * Returns milliseconds. With both start and end set, it is their fixed difference. With only a
     * start, it is the running time from the device clock, clamped to 0 if the shifted start still
     * lies ahead. With no start, it is 0. Example: start 11:52:00 and now 12:02:00 give 600000.
     */
    public long getTimerElapsed() {
        long elapsed = 0;
        if (timedStart != null) {
            if (timedEnd != null) {
                elapsed = timedEnd.getTime() - timedStart.getTime();
            }
            else {
                long now = new Date().getTime();
                elapsed = Math.max(0, now - timedStart.getTime());
            }
        }
        return elapsed;
    }

    public Money getCurrencyFromClientForDelivery() {
        return currencyFromClientForDelivery;
    }

    public void setCurrencyFromClientForDelivery(Money currencyFromClientForDelivery) {
        this.currencyFromClientForDelivery = currencyFromClientForDelivery;
    }

    public Money getCurrencyFromClientForService() {
        return currencyFromClientForService;
    }

    public void setCurrencyFromClientForService(Money currencyFromClientForService) {
        this.currencyFromClientForService = currencyFromClientForService;
    }

    public double getCurrencyCommissionPercent() {
        return currencyCommissionPercent;
    }

    /**
     * Transient state, so it is lost on serialization. It feeds isTimerEnabled before any start
     * time arrives.
     */
    public void setTimedWaitingForStart(boolean timedWaitingForStart) {
        this.timedWaitingForStart = timedWaitingForStart;
    }

    /**
     * Stopping only affects isTimerEnabled. getTimerElapsed still counts from timedStart.
     */
    public void setTimedStopped(boolean timedStopped) {
        this.timedStopped = timedStopped;
    }

    /**
     * Client-side only: never read from the JSON, and false until setArchived is called.
     */
    private boolean archived;
    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Integer getBidsCount() {
        return bidsCount;
    }

    public boolean isRecruiting() {
        return recruiting;
    }

    public String getGivenClientComment() {
        return givenClientComment;
    }

    public void setGivenClientComment(String givenClientComment) {
        this.givenClientComment = givenClientComment;
    }

    public Integer getGivenClientRating() {
        return givenClientRating;
    }

    public void setGivenClientRating(Integer givenClientRating) {
        this.givenClientRating = givenClientRating;
    }

    public boolean isFinancialDelivery() {
        return isFinancialDelivery;
    }

    public double getOrderAbandonFee() {
        return orderAbandonFee;
    }

    public int getOrderAbandonMinutes() {
        return orderAbandonMinutes;
    }

    public List<OrderAbandonMethod> getAbandonMethods() {
        // May be null, as noted at the field, while getCourierInstructions never is.
        return abandonMethods;
    }

    public List<String> getCourierInstructions() {
        return courierInstructions;
    }

    public Money getBuyoutAmount() {
        return buyoutAmount;
    }

    public Money getTakingAmount() {
        return takingAmount;
    }

    public boolean isBuyout() {
        return buyout;
    }

    public boolean isBackpaymentPhotoRequired() {
        return backpaymentPhotoRequired;
    }

    public BackPaymentMethod getBackpaymentMethod() {
        return backpaymentMethod;
    }

    public int getStatus() {
        return status;
    }

    public void setType(Type type) {
        // Changes the order's category without re-parsing any other field.
        this.type = type;
    }

    public CourierToDoList getCourierToDoList() {
        return courierToDoList;
    }
}
