/*
 * Holds one point of an order, built only inside the package from a server JSON object. The
 * constructor reads core keys with get, which throws JSONException when a key is absent. Optional
 * keys are guarded by has or isNull and fall back to defaults. Most getters return stored values.
 * A few derive them: coordinates become a GeoPoint, a missing station type reads as SUBWAY, a
 * missing colour reads as black, and the arrival due time is parsed on each call. The finished,
 * execution, recipient issue and check-in state can change through setters.
 */
package com.zenberel.delivery.model;

import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.utils.Geo;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedDateFormatter;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {

    private static final long serialVersionUID = 1245859463774479992L;

    /**
     * Способ заселения в точку.
     */
    public static enum CheckinMethod {
        SIGNATURE, PHOTO, CODE, QR_CODE;

        /**
         * Matching ignores case, so "photo" gives PHOTO. An unknown or null string logs and
         * returns null, and that null ends up as an entry in the parsed list.
         */
        public static CheckinMethod fromString(String string) {
            for (CheckinMethod method : CheckinMethod.values()) {
                if (method.name().equalsIgnoreCase(string)) {
                    return method;
                }
            }
            Log.e("Checking method with such name: " + string + " does not exist");
            return null;
        }
    }

    public static enum TrainStationType {
        SUBWAY, RAILWAY, OVERGROUND;

        /**
         * Same case-insensitive match as CheckinMethod, but an unknown name returns null without
         * logging; getTrainStationType turns that null into SUBWAY.
         */
        public static TrainStationType fromString(String name) {
            for (int i = 0; i < TrainStationType.values().length; i++) {
                if (TrainStationType.values()[i].name().equalsIgnoreCase(name)) {
                    return TrainStationType.values()[i];
                }
            }
            return null;
        }
    }

    private final String id;

    private final String name;

    private final String clientOrderId;

    private final String person;

    private final String phone;

    private final double lat;

    private final double lon;

    private boolean finished;

    private String arrivalDue;

    private final String note;

    private Date dateStart;

    private Date dateEnd;

    private boolean emptyTimeStart;

    private final TrainStationType trainStationType;

    private final String subwayStationName;

    private final int subwayWalkDistance;

    /**
     * ARGB colour where 0 means no colour; the getter replaces 0 with the black resource.
     */
    private int subwayStationColor;

    private final boolean isClient;
    /**
     * Stays false unless the key is present.
     */
    private boolean packIdVerificationRequired;

    /**
     * @deprecated Use {@link #takingMoney} instead
     */
    @Deprecated
    private final int taking;
    /**
     * Filled from the same taking_amount key as the deprecated int field.
     */
    private Money takingMoney;
    private Money buyoutMoney;
    private final int weight;
    private boolean executionStarted;

    private boolean isWorksheetRequired;
    private boolean isRecipientDocumentRequired;
    private String recipientIssueId;
    private List<CheckinMethod> checkinMethods;

    private String floorNumber;

    private String apartmentNumber;

    /**
     * Null when the server sends no value.
     */
    private Integer courierDistance;

    /**
     * Null both when the key is absent and when it is an explicit JSON null.
     */
    private Integer pointDistance;

    private boolean orderPaymentHere;

    /**
     * Not read by isPaying, which returns false on its own.
     */
    @Deprecated
    private final boolean isPaying = false;

    /**
     * All of these keys must exist, because get throws JSONException on a missing key; later
     * fields use has or isNull and fall back to defaults.
     */
    Address(JSONObject obj) throws JSONException, ParseException {
        id = ParseUtils.objToStr(obj.get("point_id"));
        name = ParseUtils.objToStr(obj.get("address"));
        clientOrderId = ParseUtils.objToStr(obj.get("client_order_id"));
        person = ParseUtils.objToStr(obj.get("contact_persone"));
        phone = ParseUtils.objToStr(obj.get("phone"));
        lat = ParseUtils.objToDouble(obj.get("latitude"));
        lon = ParseUtils.objToDouble(obj.get("longitude"));
        finished = ParseUtils.objToBoolean(obj.get("finished"));
        arrivalDue = ParseUtils.objToStr(obj.get("arrival_due"));
        note = ParseUtils.objToStr(obj.get("note"));

        String startDate = ParseUtils.objToStr(obj.get("required_time_start"));
        dateStart = SharedDateFormatter.getTimeAsUtc(startDate);

        // isNull is true for an absent key as well as a JSON null, so dateEnd is null in both
        // cases.
        if (!obj.isNull("required_time_end")) {
            String endDate = ParseUtils.objToStr(obj.get("required_time_end"));
            dateEnd = SharedDateFormatter.getTimeAsUtc(endDate);
        } else {
            dateEnd = null;
        }

        if (!obj.isNull("is_empty_time_start")) {
            emptyTimeStart = ParseUtils.objToBoolean(obj.get("is_empty_time_start"));
        } else {
            emptyTimeStart = false;
        }
        // getString needs the key to be present; a name no constant matches leaves the field null.
        trainStationType = TrainStationType.fromString(obj.getString("subway_station_type"));
        subwayStationName = ParseUtils.objToStr(obj.get("subway_station_name"));
        subwayWalkDistance = ParseUtils.objToInt(obj.get("subway_straight_distance"));
        if (!obj.isNull("subway_station_color")) {
            try {
                // The hex text is parsed, then OR'd with 0xff000000 to force full alpha. For
                // example, "FF0000" gives 0xFF0000 | 0xFF000000 = 0xFFFF0000. A leading "#", or
                // eight hex digits above int range, throws NumberFormatException and leaves the
                // colour at 0.
                subwayStationColor = Integer.parseInt(ParseUtils.objToStr(obj.get("subway_station_color")), 16) | 0xff000000;
            } catch (NumberFormatException e) {
                Log.e("cannot parse subway_station_color field of address");
            }
        } else if (!obj.isNull("subway_station_line")) {
            // The line name is used only when no explicit colour key is given.
            final String subwayLineName = ParseUtils.objToStr(obj.get("subway_station_line"));
            subwayStationColor = SubwayLine.getSubwayLineColor(subwayLineName);
        } else {
            subwayStationColor = 0;
        }

        // has is true even for an explicit JSON null, so such a value is still handed to
        // objToBoolean.
        if (obj.has("is_client")) {
            isClient = ParseUtils.objToBoolean(obj.get("is_client"));
        } else {
            isClient = false;
        }

        if(obj.has("is_pack_id_verification_required")) {
            packIdVerificationRequired = ParseUtils.objToBoolean(obj.get("is_pack_id_verification_required"));
        }

        // The int and Money forms are read from the same key. With no key, both are zero.
        if (obj.has("taking_amount")) {
            taking = ParseUtils.objToInt(obj.get("taking_amount"));
            takingMoney = MoneyFactory.createMoney(obj.getString("taking_amount"));
        } else {
            takingMoney = MoneyFactory.createMoney(0, 0);
            taking = 0;
        }

        // isNull is used here, so an explicit null also yields zero money, unlike taking_amount,
        // which is checked with has.
        if (!obj.isNull("buyout_amount")) {
            buyoutMoney = MoneyFactory.createMoney(obj.getString("buyout_amount"));
        } else {
            buyoutMoney = MoneyFactory.createMoney(0, 0);
        }

        if (obj.has("weight")) {
            weight = ParseUtils.objToInt(obj.get("weight"));
        } else {
            weight = 0;
        }

        if (obj.has("is_execution_started")) {
            executionStarted = ParseUtils.objToBoolean(obj.get("is_execution_started"));
        } else {
            executionStarted = false;
        }

        // The && short-circuits, so an absent key gives false without reading anything.
        isWorksheetRequired = obj.has("worksheet_required") && ParseUtils.objToBoolean(obj.get("worksheet_required"));

        isRecipientDocumentRequired = obj.has("recipient_document_required")
                && ParseUtils.objToBoolean(obj.get("recipient_document_required"));

        if (!obj.isNull("recipient_issue_id")) {
            recipientIssueId = ParseUtils.objToStr(obj.get("recipient_issue_id"));
        }

        // The list is created only when the key exists, so getCheckinMethods returns null when the
        // key is absent and an empty list for an empty array. The capacity 4 matches the four
        // constants, and longer arrays still grow the list.
        if (obj.has("checkin_methods")) {
            checkinMethods = new ArrayList<Address.CheckinMethod>(4);
            JSONArray ary = obj.getJSONArray("checkin_methods");
            for (int i = 0; i < ary.length(); i++) {
                checkinMethods.add(CheckinMethod.fromString((ParseUtils.objToStr(ary.getString(i)))));
            }
        }

        if (!obj.isNull("floor_number")) {
            floorNumber = ParseUtils.objToStr(obj.get("floor_number"));
        }

        if (!obj.isNull("apartment_number")) {
            apartmentNumber = ParseUtils.objToStr(obj.get("apartment_number"));
        }

        if (!obj.isNull("courier_distance_m")) {
            // The outer check already excludes null, so this always takes the objToInt branch; the
            // field stays null only when the key is absent or null.
            courierDistance = obj.isNull("courier_distance_m") ? null : ParseUtils.objToInt(obj.get("courier_distance_m"));
        }

        // has and then isNull: an absent key and an explicit null both leave the field null.
        if (obj.has("previous_point_distance_m")) {
            pointDistance = obj.isNull("previous_point_distance_m") ? null : ParseUtils.objToInt(obj.get("previous_point_distance_m"));
        }

        if (!obj.isNull("is_order_payment_here")) {
            orderPaymentHere = ParseUtils.objToBoolean(obj.get("is_order_payment_here"));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public String getPerson() {
        return person;
    }

    public String getPhone() {
        return phone;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public GeoPoint getCoordinates() {
        // GeoPoint takes integer microdegrees, which Geo.dblToE6 provides; each call builds a new
        // object.
        return new GeoPoint(Geo.dblToE6(lat), Geo.dblToE6(lon));
    }

    public boolean isPaying() {
        // Always false, whatever the server sent.
        return false;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean f) {
        finished = f;
    }

    public boolean isClient() {
        return isClient;
    }

    public String getNote() {
        return note;
    }

    public TrainStationType getTrainStationType() {
        // Null, from an unknown or unrecognised type, is reported as SUBWAY.
        return trainStationType == null ? TrainStationType.SUBWAY : trainStationType;
    }

    public String getSubwayStationName() {
        return subwayStationName;
    }

    public int getSubwayWalkDistance() {
        return subwayWalkDistance;
    }

    public int getSubwayStationColor() {
        // Parsed hex colours always carry alpha bits, so they never equal 0; a 0 is replaced by
        // the black resource, which needs the DApplication instance.
        return subwayStationColor == 0 ? DApplication.getInstance().getResources().getColor(R.color.black) : subwayStationColor;
    }

    public boolean hasSubwayInformation() {
        // True only when the station name is non-null and non-empty.
        return !TextUtils.isEmpty(subwayStationName);
    }

    /**
     * @deprecated Use {@link #getTakingMoney()} instead
     */
    @Deprecated
    public int getTaking() {
        // The integer form of taking_amount, kept next to takingMoney.
        return taking;
    }

    public Money getTakingMoney() {
        return takingMoney;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public int getWeight() {
        return weight;
    }

    public long getArrivalDueDate() {
        // Parsed again on every call; returns 0 when there is no due time, so check hasArrivalDue
        // to tell that apart from a real value.
        return TextUtils.isEmpty(arrivalDue) ? 0 : SharedDateFormatter.getTimeAsUtc(arrivalDue).getTime();
    }

    public boolean hasArrivalDue() {
        return !TextUtils.isEmpty(arrivalDue);
    }

    public boolean isExecutionStarted() {
        return executionStarted;
    }

    public void setExecutionStarted(boolean executionStarted) {
        this.executionStarted = executionStarted;
    }

    public boolean isEmptyTimeStart() {
        return emptyTimeStart;
    }

    public boolean isRecipientDocumentRequired() {
        return this.isRecipientDocumentRequired;
    }

    public boolean isWorksheetRequired() {
        return this.isWorksheetRequired;
    }

    public Money getBuyoutMoney() {
        return buyoutMoney;
    }

    public String getRecipientIssueId() {
        return this.recipientIssueId;
    }

    public void setRecipientIssueId(String recipientIssueId) {
        this.recipientIssueId = recipientIssueId;
    }

    /**
     * Методы заселения в точку
     * 
     * @return список методов заселения в текущую точку
     */
    public List<CheckinMethod> getCheckinMethods() {
        // Null when the server omitted the key; it may also contain null entries for names no
        // constant matches.
        return this.checkinMethods;
    }

    public void setCheckinMethods(List<CheckinMethod> methods) {
        this.checkinMethods = methods;
    }

    /**
     * Расстояние от курьера до текущей точки
     */
    public Integer getCourierDistance() {
        // Null when the server gave no distance.
        return courierDistance;
    }

    /**
     * Расстояние от текущей точки до предыдущей точки в маршруте
     */
    public Integer getPointDistance() {
        return pointDistance;
    }

    /**
     * Оплата заказа на данной точке
     * 
     * @return true - есть вероятность что оплатить заказ надо будет на данной точке
     */
    public boolean isOrderPaymentHere() {
        return orderPaymentHere;
    }

    public boolean isPackIdVerificationRequired() {
        return packIdVerificationRequired;
    }

    public String getFloorNumber() {
        return this.floorNumber;
    }

    public String getApartmentNumber() {
        return this.apartmentNumber;
    }
}
