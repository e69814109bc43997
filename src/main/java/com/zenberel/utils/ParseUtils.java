package com.zenberel.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient coercion of values read from server JSON. The server sends numbers and flags either as
 * JSON numbers/booleans or as strings ("12", "1", "true"). A missing value (null or
 * JSONObject.NULL) gives null for strings and arrays, 0 for numbers and false for flags. A string
 * that is not a number gives 0.
 */
public class ParseUtils {

    private static boolean isNull(Object obj) {
        return obj == null || JSONObject.NULL.equals(obj);
    }

    public static String objToStr(Object obj) {
        if (isNull(obj)) {
            return null;
        }
        return String.valueOf(obj);
    }

    public static int objToInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        return (int) parseNumber(obj);
    }

    public static long objToLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        String s = isNull(obj) ? "" : String.valueOf(obj).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) parseNumber(obj);
        }
    }

    public static double objToDouble(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        return parseNumber(obj);
    }

    public static boolean objToBoolean(Object obj) {
        if (isNull(obj)) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() != 0;
        }
        String s = String.valueOf(obj).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        return parseNumber(s) != 0;
    }

    /**
     * A JSONArray is returned as is; a string is parsed as a JSON array; a missing value gives an
     * empty array.
     */
    public static JSONArray objToJSONArray(Object obj) throws JSONException {
        if (isNull(obj)) {
            return new JSONArray();
        }
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        }
        String s = String.valueOf(obj).trim();
        if (s.length() == 0) {
            return new JSONArray();
        }
        return new JSONArray(s);
    }

    private static double parseNumber(Object obj) {
        if (isNull(obj)) {
            return 0;
        }
        String s = String.valueOf(obj).trim();
        if (s.length() == 0) {
            return 0;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            Log.w("Not a number: " + s);
            return 0;
        }
    }
}
