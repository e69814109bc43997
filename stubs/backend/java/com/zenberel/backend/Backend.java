/*
 * Stand-in for the courier service's HTTPS API server (https://api.example/api/<method>), which
 * the app reaches through model.server.Server. It answers the app's requests from the in-memory
 * State seeded from stubs/backend/data.json, with the envelope Server.handleHttpResponse reads:
 * {"error_code":[n],"error_message":"..."} on failure, otherwise the answer object or array.
 *
 * Run by hand: java -cp <classes>:<android-all jar> com.zenberel.backend.Backend [port] [data.json]
 * Tests: Backend b = Backend.startDefault(); ... b.state() ...; b.stop();
 */
package com.zenberel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** The API host the app uses (Consts.DEFAULT_API_URL). */
    public static final String BASE_URL = "https://api.example/";
    public static final String DIR = "stubs/backend";

    /** Parameters every request carries; they are not part of any method's data. */
    private static final String[] COMMON_PARAMS = {"v", "av", "region_id"};

    /** One parsed request: text params (query, form or multipart text parts) and file parts. */
    static class Call {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
        Integer courier;

        String p(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        /** The params a method carries beyond the common ones. */
        Map<String, String> data() {
            Map<String, String> data = new LinkedHashMap<String, String>(params);
            for (String common : COMMON_PARAMS) {
                data.remove(common);
            }
            return data;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final boolean needsSession;
        final Handler handler;

        Route(boolean needsSession, Handler handler) {
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    private final State state;
    private final int port;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Directions directions = new Directions();
    private HttpsServer server;
    private ExecutorService executor;

    public Backend(State state, int port) {
        this.state = state;
        this.port = port;
        final State s = state;
        // method path -> (session required, handler)
        route("get-regions-list", false, c -> s.regionList());
        route("get-region", true, c -> s.regionOf(c.courier));
        route("set-region", false, c -> s.setRegion(c.courier, c.p("region_id")));
        route("get-app-config", false, c -> s.appConfig());
        route("phone-auth", false, c -> s.phoneAuth(c.p("phone"), c.p("code"), c.p("session")));
        route("auth", false, c -> s.emailAuth(c.p("email"), c.p("password")));
        route("send-recovering-password-sms", false, c -> s.sendRecoverySms(c.p("phone")));
        route("send-verification", false, c -> s.sendVerification(c.p("phone")));
        route("quickreg", false, c -> s.register(c.params, firstFiles(c)));
        route("profile-info", true, c -> s.profile(c.courier));
        route("user-status", true, c -> s.status(c.courier));
        route("status-set", true, c -> s.setStatus(c.courier, c.p("status")));
        route("profile-change-info", true, c -> s.changeProfile(c.courier, c.data()));
        route("profile-photos", true, c -> s.profiles().uploadPhoto(c.courier, "face_photo", firstFiles(c).get("picture3")));
        route("profile-selfie-photo", true, c -> s.profiles().uploadPhoto(c.courier, "selfie_photo",
                firstFiles(c).get("selfie_photo")));
        route("send-sms", true, c -> s.profiles().invite(c.courier, c.p("phone")));
        route("enum-recommendation-types", false, c -> s.profiles().recommendationTypes());
        route("get-balance-details", true, c -> s.balanceDetails(c.courier, c.p("type"), c.p("page"), c.p("page-size")));
        route("token-send", true, c -> s.setPushToken(c.courier, c.p("token")));
        route("orders-enable", false, c -> c.courier == null ? s.availableOrders(c.p("region_id"), c.p("count"), c.p("since_id"))
                : s.orders(c.courier, State.AVAILABLE, c.p("count"), c.p("since_id")));
        route("orders-accepted", true, c -> s.orders(c.courier, State.ACCEPTED, c.p("count"), c.p("since_id")));
        route("orders-active", true, c -> s.orders(c.courier, State.ACTIVE, c.p("count"), c.p("since_id")));
        route("orders-finished", true, c -> s.orders(c.courier, State.COMPLETED, c.p("count"), c.p("since_id")));
        route("orders", true, c -> c.p("order_id") != null ? s.oneOrder(c.courier, c.p("order_id"))
                : s.orders(c.courier, null, c.p("count"), c.p("since_id")));
        route("courier-acept", true, c -> s.accept(c.courier, c.p("order"), c.p("date"), c.p("bid_amount")));
        route("courier-reject", true, c -> s.reject(c.courier, c.p("order")));
        route("request-order-abandon", true, c -> s.requestAbandon(c.courier, c.p("order")));
        route("force-close-order", true, c -> s.forceClose(c.courier, c.p("order_id")));
        route("request-call-from-dispatcher", true, c -> s.requestCall(c.courier, c.p("type")));
        route("add-courier-call", true, c -> s.addCourierCall(c.courier, c.p("phone"), c.p("point_id"),
                c.p("call_start_time"), c.p("duration_seconds")));
        route("order-transactions", true, c -> s.orderTransactions(c.courier, c.p("order_id")));
        route("messages-inbox", true, c -> s.messages(c.courier, true, c.p("page"), c.p("page-size")));
        route("messages-outbox", true, c -> s.messages(c.courier, false, c.p("page"), c.p("page-size")));
        route("get-message-topics", true, c -> s.messageTopics());
        route("message-send", true, c -> s.sendMessage(c.courier, c.p("message"), c.p("to_id"), c.p("topic_id"),
                c.files.containsKey("attachments[]") ? c.files.get("attachments[]") : new ArrayList<byte[]>()));
        route("take-suitable-order", true, c -> s.takeSuitableOrder(c.courier, c.p("suitable_order_popup_id")));
        route("reject-suitable-order", true, c -> s.rejectSuitableOrder(c.courier, c.p("suitable_order_popup_id")));
        route("open-suitable-order-popup", true, c -> s.openSuitablePopup(c.courier, c.p("suitable_order_popup_id")));
        route("location", true, c -> s.addLocations(c.courier, c.p("phone"), c.p("coordinates")));
        route("recipients", true, c -> s.financial().recipients(c.courier, c.p("order_id")));
        route("confirm-pack-id", true, c -> s.financial().confirmPack(c.courier, c.p("point_id"), c.p("pack_id")));
        route("decline-pack-id", true, c -> s.financial().declinePack(c.courier, c.p("point_id")));
        route("get-product-info", true, c -> s.financial().productInfo(c.courier, c.p("point_id")));
        route("get-recipient-issues", true, c -> s.financial().recipientIssues());
        route("set-recipient-problem", true, c -> s.financial().setRecipientProblem(c.courier, c.p("point_id"),
                c.p("issue_id"), c.p("delivery_datetime")));
        route("get-rsa-public-key", true, c -> s.financial().publicKey());
        route("upload-recipient-document", true, c -> s.financial().uploadDocument(c.courier, c.p("point_id"),
                c.p("recipient_document_id"), c.p("initialization_vector"), c.p("aes_key"), c.files.get("document")));
        route("courier-checkin", true, c -> s.pointActions().checkin(c.courier, c.params, firstFiles(c).get("picture")));
        route("courier-complete", true, c -> s.pointActions().complete(c.courier, c.params, firstFiles(c).get("picture")));
        route("backpayment", true, c -> s.pointActions().backpayment(c.courier, c.params, firstFiles(c).get("picture")));
        route("get-announcements", true, c -> s.announcements(c.courier));
        route("set-announcement-read", true, c -> s.setAnnouncementRead(c.courier, c.p("announcement_id")));
        route("get-arrival-due-range", true, c -> s.departures().arrivalDueRange(c.courier, c.p("point_id"), c.p("lat"), c.p("lon")));
        route("point-start-execution", true, c -> s.departures().startExecution(c.courier, c.p("point_id"), c.p("arrival_due")));
        route("vehicle-types", true, c -> s.vehicles().types());
        route("add-vehicle", true, c -> s.vehicles().add(c.courier, c.data(), firstFiles(c).get("registration")));
        route("edit-vehicle", true, c -> s.vehicles().edit(c.courier, c.p("id"), c.data(), firstFiles(c).get("registration")));
        route("image-vehicle-registration", true, c -> s.vehicles().registration(c.courier, c.p("vehicle_id")));
        route("add-stripe-account", true, c -> s.stripe().addAccount(c.courier, c.p("code")));
        // Google's directions web service, which maps.googleapis.com (resolved to this server) answers.
        routes.put("/maps/api/directions/json", new Route(false, c -> directions.answer(c.params)));
        route("set-last-read-message-id", true, c -> s.setLastReadMessage(c.courier, c.p("message_id")));
        route("report-topics", false, c -> s.reportTopics());
        // The log part may come without a file name, and then arrives as a text param.
        route("report", false, c -> s.report(c.courier, c.p("report_topic_id"), c.p("description"),
                c.files.containsKey("log") ? firstFiles(c).get("log") : c.p("log") == null ? null : c.p("log").getBytes("UTF-8"),
                firstFiles(c).get("screenshot")));
        route("get-quiz-questions", true, c -> s.quizQuestions(c.p("quiz_code")));
        route("send-quiz-answer", true, c -> s.quizAnswer(c.courier, c.p("question_id"), c.params));
        route("quiz-completed", true, c -> s.quizCompleted(c.courier, c.p("quiz_code")));
        route("set-quiz-last-question", true, c -> s.quizLastQuestion(c.courier, c.p("quiz_code"), c.p("last_question_id")));
    }

    /** Requests served per path (/api/<method>), for tests that check what the app asked. */
    private final Map<String, Integer> calls = new HashMap<String, Integer>();

    /** How many requests of this method (e.g. "orders") the backend has served. */
    public int calls(String method) {
        synchronized (calls) {
            Integer n = calls.get("/api/" + method);
            return n == null ? 0 : n;
        }
    }

    private void route(String path, boolean needsSession, Handler handler) {
        routes.put("/api/" + path, new Route(needsSession, handler));
    }

    /** The session header the app sends: X-<vendor>-Session. */
    private static String sessionOf(HttpExchange exchange) {
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-") && name.endsWith("-session")) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    private static Map<String, byte[]> firstFiles(Call call) {
        Map<String, byte[]> first = new HashMap<String, byte[]>();
        for (Map.Entry<String, List<byte[]>> e : call.files.entrySet()) {
            first.put(e.getKey(), e.getValue().get(0));
        }
        return first;
    }

    /** A backend on api.example:443 (the address the hosts file gives it) over a fresh state from stubs/backend/data.json, started. */
    public static Backend startDefault() throws Exception {
        return new Backend(State.load(new File(DIR, "data.json"), BASE_URL), 443).start();
    }

    public State state() {
        return state;
    }

    /** The stand-in for Google's directions service that this server also answers. */
    public Directions directions() {
        return directions;
    }

    public synchronized Backend start() throws Exception {
        if (server != null) {
            return this;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(new File(DIR, "api.jks"));
        try {
            keyStore.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        // The JDK's own TLS, also inside a Robolectric sandbox that puts another provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private volatile boolean unavailable;

    /** Test hook: while set, every request gets 503 Service Unavailable, as from a server that is down. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (unavailable) {
                send(exchange, 503, "text/plain", "Service unavailable".getBytes("UTF-8"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            byte[] stored = path.startsWith("/files/") ? state.file(path) : null;
            if (stored != null && !state.profiles().mayRead(path, state.courierOfSession(sessionOf(exchange)))) {
                send(exchange, 403, "text/plain", "Sign in as the owner of this file".getBytes("UTF-8"));
                return;
            }
            if (stored != null) {
                send(exchange, 200, "image/jpeg", stored);
                return;
            }
            Route route = routes.get(path);
            if (route == null) {
                send(exchange, 404, "text/plain", ("No such method: " + path).getBytes("UTF-8"));
                return;
            }
            Call call = parse(exchange);
            synchronized (calls) {
                Integer n = calls.get(path);
                calls.put(path, n == null ? 1 : n + 1);
            }
            Object answer;
            try {
                String session = sessionOf(exchange);
                call.courier = state.courierOfSession(session);
                // A session the app sends must be valid, also where none is needed.
                if ((route.needsSession || session != null) && call.courier == null) {
                    throw new State.ApiError(State.INVALID_SESSION, "Session is invalid or expired");
                }
                answer = route.handler.handle(call);
            } catch (State.ApiError e) {
                answer = new JSONObject().put("error_code", new org.json.JSONArray().put(e.code))
                        .put("error_message", e.getMessage());
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "image/jpeg", (byte[]) answer);
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Query string params, then a urlencoded or multipart body. */
    private static Call parse(HttpExchange exchange) throws IOException {
        Call call = new Call();
        decodeForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = State.readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0];
            parseMultipart(body, boundary.replace("\"", "").trim(), call);
        } else if (body.length > 0) {
            decodeForm(new String(body, "UTF-8"), call.params);
        }
        return call;
    }

    private static void decodeForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Splits a multipart/form-data body on its boundary. Parts with a filename are kept as bytes
     * (several under one name, e.g. attachments[]); the others become text params.
     */
    private static void parseMultipart(byte[] body, String boundary, Call call) throws UnsupportedEncodingException {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break; // closing delimiter
            }
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            String name = dispositionValue(headers, "name");
            if (name != null) {
                if (dispositionValue(headers, "filename") != null) {
                    if (!call.files.containsKey(name)) {
                        call.files.put(name, new ArrayList<byte[]>());
                    }
                    call.files.get(name).add(content);
                } else {
                    call.params.put(name, new String(content, "UTF-8"));
                }
            }
            start = next + 2;
        }
    }

    private static String dispositionValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                for (String item : line.split(";")) {
                    item = item.trim();
                    if (item.startsWith(key + "=")) {
                        return item.substring(key.length() + 1).replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File data = new File(args.length > 1 ? args[1] : DIR + "/data.json");
        new Backend(State.load(data, BASE_URL), port).start();
        System.out.println("Backend listening on api.example:" + port);
    }
}
