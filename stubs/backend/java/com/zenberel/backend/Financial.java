/*
 * Stand-in for the courier service's financial-delivery server side (part of the backend stand-in,
 * Backend.java): the packs of the recipients (recipients, confirm-pack-id, decline-pack-id), the
 * product handed over at a point (get-product-info), recipient problems (get-recipient-issues,
 * set-recipient-problem) and the encrypted recipient document photos (get-rsa-public-key,
 * upload-recipient-document). It holds an RSA key pair made with the JDK when the state is built:
 * the app encrypts a document with a fresh AES key and that key with the public key, and this
 * class decrypts both with the private key and keeps the photo.
 *
 * The records live on the orders of State (seeded in data.json): a point with "pack_id" carries a
 * recipient's pack ("is_pack_id_verified", "pack_declined"), the point with
 * "is_pack_id_verification_required" is where the packs are checked, "recipient_documents" lists
 * the documents a point asks for, and the order's private "products" maps point ids to products.
 * Every method runs under the State's lock. The courier's own records leave the order's version
 * alone: the app reads a new version as a change made by the dispatcher for the courier to accept.
 */
package com.zenberel.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Financial {

    // Error codes as the app's Consts.Errors reads them.
    static final int PHOTO_UPLOAD_ERROR = 10;
    static final int INVALID_CODE = 16;

    private final State state;
    private final JSONArray issues;
    private final KeyPair keyPair;
    /** Decrypted recipient document photos by "pointId/documentId". */
    private final Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();

    Financial(State state, JSONArray issues) {
        this.state = state;
        this.issues = issues == null ? new JSONArray() : issues;
        try {
            // The JDK's own providers, also inside a Robolectric sandbox that puts another one first.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot make the RSA key pair", e);
        }
    }

    static JSONObject point(JSONObject order, String pointId) throws JSONException {
        JSONArray points = order.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).optString("point_id").equals(pointId)) {
                return points.getJSONObject(i);
            }
        }
        return null;
    }

    /** The courier's active financial order holding the point. */
    private JSONObject financialOrder(int courierId, String pointId) throws JSONException {
        JSONObject order = pointId == null ? null : state.activeOrderWithPoint(courierId, pointId);
        if (order == null) {
            throw new State.ApiError(State.ORDER_NOT_FOUND, "Point " + pointId + " is not in your active orders");
        }
        if (!order.optBoolean("is_financial_delivery")) {
            throw new State.ApiError(State.ACTION_DENIED, "Order " + order.getString("order_id") + " is not a financial delivery");
        }
        return order;
    }

    private static boolean hasPack(JSONObject point) {
        return point.has("pack_id");
    }

    // ---------------------------------------------------------------- packs

    /** recipients: every recipient of the courier's active financial order with their pack. */
    JSONObject recipients(int courierId, String orderId) throws JSONException {
        synchronized (state) {
            JSONObject order = orderId == null ? null : state.courierOrder(courierId, orderId);
            if (order == null || !State.ACTIVE.equals(order.getString("state")) || !order.optBoolean("is_financial_delivery")) {
                throw new State.ApiError(State.ORDER_NOT_FOUND, "Order " + orderId + " is not an active financial delivery of yours");
            }
            JSONArray out = new JSONArray();
            JSONArray points = order.getJSONArray("points");
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (hasPack(point)) {
                    out.put(new JSONObject().put("point_id", point.getString("point_id"))
                            .put("pack_id", point.optString("pack_id"))
                            .put("contact_person", point.optString("contact_persone"))
                            .put("contact_phone", point.optString("phone"))
                            .put("is_pack_id_verified", point.optBoolean("is_pack_id_verified")));
                }
            }
            return new JSONObject().put("recipients", out);
        }
    }

    /**
     * confirm-pack-id: the courier has the recipient's pack. A pack whose number is known must carry
     * that number; an unknown one takes the number the courier read, unless another recipient's pack has it.
     */
    JSONObject confirmPack(int courierId, String pointId, String packId) throws JSONException {
        synchronized (state) {
            JSONObject order = financialOrder(courierId, pointId);
            JSONObject point = point(order, pointId);
            if (!hasPack(point)) {
                throw new State.ApiError(State.ACTION_DENIED, "No pack goes to point " + pointId);
            }
            String read = packId == null ? "" : packId.trim();
            if (read.isEmpty()) {
                throw new State.ApiError(INVALID_CODE, "Type or scan the pack number");
            }
            String expected = point.optString("pack_id");
            if (!expected.isEmpty() && !expected.equalsIgnoreCase(read)) {
                throw new State.ApiError(INVALID_CODE, "Pack " + read + " is not the pack of " + point.optString("contact_persone"));
            }
            JSONArray points = order.getJSONArray("points");
            for (int i = 0; expected.isEmpty() && i < points.length(); i++) {
                JSONObject other = points.getJSONObject(i);
                if (other != point && read.equalsIgnoreCase(other.optString("pack_id"))) {
                    throw new State.ApiError(INVALID_CODE, "Pack " + read + " belongs to " + other.optString("contact_persone"));
                }
            }
            point.put("pack_id", expected.isEmpty() ? read : expected).put("is_pack_id_verified", true);
            point.remove("pack_declined");
            packsChanged(order);
            return new JSONObject().put("point_id", pointId).put("pack_id", point.getString("pack_id"));
        }
    }

    /** decline-pack-id: the courier has no pack for this recipient. */
    JSONObject declinePack(int courierId, String pointId) throws JSONException {
        synchronized (state) {
            JSONObject order = financialOrder(courierId, pointId);
            JSONObject point = point(order, pointId);
            if (!hasPack(point)) {
                throw new State.ApiError(State.ACTION_DENIED, "No pack goes to point " + pointId);
            }
            point.put("is_pack_id_verified", false).put("pack_declined", true);
            packsChanged(order);
            return new JSONObject().put("point_id", pointId);
        }
    }

    /** The packs are checked once every recipient's pack is confirmed or declined. */
    private static void packsChanged(JSONObject order) throws JSONException {
        boolean allChecked = true;
        JSONArray points = order.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            if (hasPack(point) && !point.optBoolean("is_pack_id_verified") && !point.optBoolean("pack_declined")) {
                allChecked = false;
            }
        }
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).has("is_pack_id_verification_required")) {
                points.getJSONObject(i).put("is_pack_id_verification_required", !allChecked);
            }
        }
    }

    /** A recipient is served only with their pack confirmed in hand and before the point is done. */
    private static void checkServable(JSONObject point) throws JSONException {
        if (point.optBoolean("finished")) {
            throw new State.ApiError(State.ACTION_DENIED, "Point " + point.getString("point_id") + " is already done");
        }
        if (hasPack(point) && !point.optBoolean("is_pack_id_verified")) {
            throw new State.ApiError(State.ACTION_DENIED, "The pack of " + point.optString("contact_persone")
                    + " has not been checked");
        }
    }

    // ---------------------------------------------------------------- product

    /** get-product-info: the product the courier hands over at the point. */
    JSONObject productInfo(int courierId, String pointId) throws JSONException {
        synchronized (state) {
            JSONObject order = financialOrder(courierId, pointId);
            JSONObject point = point(order, pointId);
            JSONObject products = order.optJSONObject("products");
            JSONObject product = products == null ? null : products.optJSONObject(pointId);
            if (product == null) {
                throw new State.ApiError(State.ACTION_DENIED, "No product is handed over at point " + pointId);
            }
            checkServable(point);
            return new JSONObject().put("product", new JSONObject(product.toString()));
        }
    }

    // ---------------------------------------------------------------- recipient problems

    /** get-recipient-issues: the problems a courier may report about a recipient. */
    JSONObject recipientIssues() throws JSONException {
        synchronized (state) {
            return new JSONObject().put("issues", new JSONArray(issues.toString()));
        }
    }

    private JSONObject issue(String issueId) throws JSONException {
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).optString("id").equals(issueId)) {
                return issues.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * set-recipient-problem: records the issue on the point, with the new delivery date the issue
     * asks for (ISO-8601, later than now).
     */
    JSONObject setRecipientProblem(int courierId, String pointId, String issueId, String deliveryDatetime)
            throws JSONException {
        synchronized (state) {
            JSONObject order = financialOrder(courierId, pointId);
            JSONObject point = point(order, pointId);
            JSONObject issue = issueId == null ? null : issue(issueId);
            if (issue == null) {
                throw new State.ApiError(State.ACTION_DENIED, "Unknown recipient issue " + issueId);
            }
            checkServable(point);
            if (issue.optBoolean("is_delivery_datetime_required")) {
                OffsetDateTime date;
                try {
                    date = deliveryDatetime == null ? null : OffsetDateTime.parse(deliveryDatetime);
                } catch (DateTimeParseException e) {
                    date = null;
                }
                if (date == null || !date.isAfter(OffsetDateTime.now())) {
                    throw new State.ApiError(State.ACTION_DENIED, "Choose a new delivery date after today");
                }
                point.put("recipient_issue_delivery_datetime", deliveryDatetime);
            }
            point.put("recipient_issue_id", issueId);
            return new JSONObject().put("point_id", pointId).put("issue_id", issueId);
        }
    }

    // ---------------------------------------------------------------- recipient documents

    /** get-rsa-public-key: the public key (PEM) the app encrypts document keys with. */
    JSONObject publicKey() throws JSONException {
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPair.getPublic().getEncoded());
        return new JSONObject().put("public_key", "-----BEGIN PUBLIC KEY-----\n" + base64 + "\n-----END PUBLIC KEY-----");
    }

    /**
     * upload-recipient-document: decrypts the AES key (base64) with the private key, then the
     * "document" part with that key and the initialization vector (base64, AES/CBC/PKCS5), and keeps
     * the photo. A wrong key or vector gives no JPEG and is refused.
     */
    JSONObject uploadDocument(int courierId, String pointId, String documentId, String initVector, String aesKey,
                              List<byte[]> parts) throws JSONException {
        synchronized (state) {
            JSONObject order = financialOrder(courierId, pointId);
            JSONObject point = point(order, pointId);
            if (!point.optBoolean("recipient_document_required") || !asksFor(point, documentId)) {
                throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " asks for no document " + documentId);
            }
            if (point.optBoolean("finished")) {
                throw new State.ApiError(State.ACTION_DENIED, "Point " + pointId + " is already done");
            }
            if (parts == null || parts.isEmpty() || initVector == null || aesKey == null) {
                throw new State.ApiError(PHOTO_UPLOAD_ERROR, "The document, its key and its vector are required");
            }
            byte[] photo;
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(aesKey));
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(Base64.getMimeDecoder().decode(initVector)));
                photo = aes.doFinal(parts.get(0));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new State.ApiError(PHOTO_UPLOAD_ERROR, "The document cannot be decrypted: " + e.getMessage());
            }
            if (!isJpeg(photo)) {
                throw new State.ApiError(PHOTO_UPLOAD_ERROR, "The decrypted document is not a JPEG photo");
            }
            documents.put(pointId + "/" + documentId, photo);
            return new JSONObject().put("point_id", pointId).put("recipient_document_id", documentId)
                    .put("size", photo.length);
        }
    }

    private static boolean asksFor(JSONObject point, String documentId) throws JSONException {
        JSONArray asked = point.optJSONArray("recipient_documents");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            if (asked.getJSONObject(i).optString("recipient_document_id").equals(documentId)) {
                return true;
            }
        }
        return false;
    }

    /** Starts with the JPEG start-of-image marker and ends with its end-of-image marker. */
    private static boolean isJpeg(byte[] data) {
        int n = data.length;
        return n > 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF
                && (data[n - 2] & 0xFF) == 0xFF && (data[n - 1] & 0xFF) == 0xD9;
    }

    // ---------------------------------------------------------------- test hooks

    /** A copy of a point of an order, as the backend keeps it, or null. */
    public JSONObject point(String orderId, String pointId) throws JSONException {
        synchronized (state) {
            JSONObject order = state.order(orderId);
            JSONObject point = order == null ? null : point(order, pointId);
            return point == null ? null : new JSONObject(point.toString());
        }
    }

    /** A copy of the product handed over at a point of an order, or null. */
    public JSONObject product(String orderId, String pointId) throws JSONException {
        synchronized (state) {
            JSONObject order = state.order(orderId);
            JSONObject products = order == null ? null : order.optJSONObject("products");
            JSONObject product = products == null ? null : products.optJSONObject(pointId);
            return product == null ? null : new JSONObject(product.toString());
        }
    }

    /** The decrypted photo kept for a recipient document, or null. */
    public byte[] document(String pointId, String documentId) {
        synchronized (state) {
            return documents.get(pointId + "/" + documentId);
        }
    }
}
