/*
 * Sends courier-app analytics events to Google Analytics, AppsFlyer, Adjust, Facebook app events
 * and Baidu statistics through static methods called from the app's screens and flows. Most
 * methods build a Google Analytics event from a category, action, label and numeric value, and
 * send it only if the default tracker exists. One-time and milestone events are gated by boolean
 * flags and counters kept in the private "analytics" SharedPreferences file, which is reached
 * through getPreferences, isEventAlreadyFired and setEventFiredOnce. The nested enums supply the
 * display strings used as event actions or labels. A main-looper Handler delays the failed-login
 * report so that it is sent only if no user is logged in by then.
 */
package com.zenberel.delivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.baidu.mobstat.StatService;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.permissions.PermissionChecker;
import com.zenberel.utils.AppChecker;
import com.zenberel.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Analytics {

    /**
     * Keys in the "analytics" preference file. JUST_REGISTERED_PREF and IS_APPROVED_TRACKED_PREF
     * are written as a pair by trackRegistration and trackBecomeApproved; the other keys mark
     * events that must fire only once.
     */
    public static final String JUST_REGISTERED_PREF = "JUST_REGISTERED_PREF";
    public static final String TEST_PASSED_PREF = "TEST_PASSED_PREF";
    private static final String IS_APPROVED_TRACKED_PREF = "IS_APPROVED_TRACKED_PREF";
    public static final String RATED_APP_PREF = "RATED_APP_PREF";
    public static final String REGISTRATION_PHONE_NUMBER_ENTERED_PREF = "REGISTRATION_PHONE_NUMBER_ENTERED_PREF";
    public static final String FIRST_STAT_OPEN_PREF = "FIRST_STAT_OPEN_PREF";

    /**
     * Map choices; getName gives the label that trackMapsEvent sends with each "Maps" event.
     */
    public enum MapsType {
        YANDEX("Yandex"),
        GOOGLE("Google"),
        DGIS("DGis"),
        IN_APP("In App");

        String name;

        MapsType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Map actions; getName becomes the event action under the "Maps" category.
     */
    public enum MapsEvent {
        SHOW_ROUTE("Show Route"),
        SHOW_POINT("Show Point"),
        SHOW_FULL_ROUTE("Show Full Route");

        String name;
        MapsEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Funnel stage names, sent by trackOrderFunnelEvent as the action of an "Orders" event whose
     * label is the order id.
     */
    public enum OrderFunnelEvent {
        GOT_IN_LIST("Got in list"),
        GOT_IN_SCREEN("Got in screen"),
        APPEAR_IN_LIST("Appear in list"),
        OPEN_DETAILS("Open details");

        String name;
        OrderFunnelEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    public enum OrdersListEvent {
        MANUAL_UPDATE("Manual update");

        String name;
        OrdersListEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Action strings for urgent-order popup events. trackUrgentOrderEvent reads the private name
     * field directly, which works because the enum is nested in this class. The two permission
     * entries are sent by trackPermissions with "true" or "false" as the label.
     */
    public enum UrgentOrderPopupEvent{
        PUSH_RECEIVED("Пуш сообщение"),
        DIALOG_SHOWN("Диалог отображен"),
        COURIER_DOES_NOT_MAKE_DECISION("Курьер не принял решения"),
        DIALOG_NOT_SHOWN("Диалог не отображен"),

        PUSH_MESSAGES_STATE("Push Permission"),
        SYSTEM_DIALOGS_STATE("System Alert Permission"),

        TIME_TO_MAKE_DECISION("Время на принятие решения"),
        TAKE_ORDER("Нажал Взять"),
        ACCEPT_ORDER("Нажал Откликнуться"),
        REJECT_ORDER("Нажал Пропустить");

        private String name;
        UrgentOrderPopupEvent(String name) {
            this.name = name;
        }
    }

    /**
     * trackTransportEvent passes getAction straight to AppsFlyer as the event name.
     */
    public enum TransportEvent {
        COURIER_VEHICLE_GROUPS("Открыл экран Группы Транспорта"),
        COURIER_VEHICLE_TYPES("Открыл экран Тип Транспорта"),
        COURIER_VEHICLES("Открыл экран Информация о Транспорте"),
        COURIER_VEHICLE_ADDED("Добавил транспорт");

        private String action;
        TransportEvent(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * text is the base action of a registration-form event. For the actions that also go to
     * AppsFlyer, the constant's name() doubles as the once-only preference key.
     */
    public enum RegistrationAction {
        PORTRAIT_PHOTO_TAP("Тап на заполнение фото"),
        PORTRAIT_PHOTO_UPLOAD("Успешная загрузка фото"),
        PORTRAIT_PHOTO_ERROR("Неуспешная загрузка фото"),
        PASSPORT_PHOTO_TAP("Тап на загрузку фото с разворотом паспорта"),
        PASSPORT_PHOTO_UPLOAD("Фото паспорта успешно загружено"),
        PASSPORT_PHOTO_ERROR("Ошибка при загрузке фото паспорта"),
        CONFIRMATION_CODE_ENTERED("Подтвердил телефон"),
        FIO_BIRTH_DATE("ФИО и День рождения"),
        PASSPORT_NUMBER_CHANGED("Заполнено поле с номером паспорта"),
        PHONE_NUMBER_CHANGED("Введен номер телефона"),
        SITE_RULES_TAP("Нажата ссылка на правила сайта"),
        SITE_RULES_AGREED("Поставлена галка согласен с правилами сайта"),
        CHOSE_TRANSPORT_TYPE("Выбрал тип транспорта"),
        OPENED_REGISTRATION_FORM("Открыл форму регистрации"),
        REGISTER_PRESSED("Нажата кнопка зарегистрироваться"),
        REGISTER_ERROR("Отказано в регистрации"),
        REGISTER_SKIP_PASSPORT_STEP("Пропустил  ввод паспорта при регистрации");

        private final String text;
        RegistrationAction(String text){
            this.text = text;
        }
    }

    /**
     * Created by getAppEventsLogger from the first context passed to it, then reused for every
     * later Facebook event.
     */
    private static AppEventsLogger fbLogger;



    /**
     * Bound to the main looper, so the delayed failed-login check runs on the UI thread whichever
     * thread scheduled it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by trackUnsuccessfulLogin. The delayed runnable and trackStatisticsFirstOpen both
     * read it, so it is null when no failed login was recorded in this process.
     */
    private static String lastUserLabel;
    /**
     * Formats the call time as day.month.year with 24-hour time to the second, for the "date"
     * parameter in trackAddressCall.
     */
    static DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

    // Reports a failed login if the user is still not logged in when this runs.
    private static Runnable unsuccessfulLoginRunnable = new Runnable() {
        @Override
        public void run() {
            // The user is checked when the runnable runs, not when it is scheduled, so a login
            // that succeeds within the delay suppresses the report.
            if (AuthorizationManager.getInstance().getCurrentUser() == null) {
                Tracker t = GoogleAnalytics.getInstance(DApplication.getInstance()).getDefaultTracker();
                if (t != null) {
                    String category = "Курьер";
                    String action = "Ошибка при входе в систему";
                    Long value = 0L;

                    t.send(MapBuilder.createEvent(category, action, lastUserLabel, value).build());
                }
            }
        }
    };

    /**
     * Package names probed for installation, each paired with the preference prefix that records
     * which order-count thresholds were already reported for it.
     */
    private static String BRINGO_PACKAGE_NAME = "ru.bringo247.courier";
    private static String PESHKARIKI_PACKAGE_NAME = "com.app.peshkariki";
    private static String BRINGO_PREF_KEY = "bringoReported";
    private static String PESHKARIKI_PREF_KEY = "peshkarikiReported";

    /**
     * Marks a fresh registration so that trackBecomeApproved can fire later. It then sends the
     * first-time conversion events unless an earlier registration or login on this preference file
     * already did.
     */
    public static void trackRegistration(Context context, User user, String evkaId) {
        if (user != null) {

            SharedPreferences pref = getPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(JUST_REGISTERED_PREF, true);
            // Writing false here is what arms trackBecomeApproved; without it, that method reads
            // its default of true and stays silent.
            editor.putBoolean(IS_APPROVED_TRACKED_PREF, false);
            editor.commit();

            // trackLogin shares this flag, so only the first registration or login on this device
            // sends the first-time events.
            boolean firstLoginComplete = pref.getBoolean("first_login_or_registration_complete", false);
            if (!firstLoginComplete) {
                // Committed before any event is sent, so later calls skip this whole block.
                editor.putBoolean("first_login_or_registration_complete", true).commit();
                AdjustEvent adjustEvent = new AdjustEvent("rn5myw");
                Adjust.trackEvent(adjustEvent);
                Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
                String category = "Курьер";
                String action = "Регистрация";
                String label = evkaId;
                Long value = 0L;
                Map<String, String> eventParams = MapBuilder.createEvent(category, action, label, value).build();
                if (t != null) {
                    t.send(eventParams);
                }
                // AppsFlyer gets the same action, label and value as the Google Analytics event,
                // while Facebook and Baidu get fixed event names.
                trackAppsFlyerEvent(context, action, label, value);
                trackFacebookEvent(context, "Registration");
                trackBaiduEvent(context, "registration");
            }
        }
    }

    /**
     * Uses the same one-time gate as trackRegistration. It sends the returning-user login events,
     * labelled with the user's label, only if no registration or login was recorded before.
     */
    public static void trackLogin(Context context, User user) {
        if (user != null) {
            SharedPreferences pref = getPreferences();
            boolean firstLoginComplete = pref.getBoolean("first_login_or_registration_complete", false);
            if (!firstLoginComplete) {
                pref.edit().putBoolean("first_login_or_registration_complete", true).commit();
                AdjustEvent adjustEvent = new AdjustEvent("pt7n9o");
                Adjust.trackEvent(adjustEvent);
                Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
                String category = "Курьер";
                String action = "Вход старого пользователя";
                String label = user.getUserLabel();
                Long value = 0L;

                if (t != null) {
                    t.send(MapBuilder.createEvent(category, action, label, value).build());
                }
                trackBaiduEvent(context, "login_finished");
            }
        }
    }

    /**
     * Counts responses in the preference file, across every user on this device, and commits the
     * new count before sending. The first response sends value 0 together with the Adjust,
     * AppsFlyer, Baidu and Facebook events. Later responses carry the running count, so the fourth
     * sends 4. The order argument is not read.
     */
    public static void trackResponse(Context context, User user, Order order) {
        if (user != null) {
            SharedPreferences pref = getPreferences();
            long responses = pref.getLong("responses", 0L) + 1;
            pref.edit().putLong("responses", responses).commit();

            Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
            String category = "Курьер";
            String action = null;
            String label = user.getUserLabel();;
            long responsenumber = 0L;
            if (responses == 1) {
                action = "Отправка первого отклика";
                responsenumber = 0;
                AdjustEvent adjustEvent = new AdjustEvent("njrxlf");
                Adjust.trackEvent(adjustEvent);
            } else {
                action = "Отправка отклика";
                responsenumber = responses;
            }

            if (t != null) {
                t.send(MapBuilder.createEvent(category, action, label, responsenumber).build());
            }

            if (responses == 1) {
                trackAppsFlyerEvent(context, action, label, responsenumber);
                trackBaiduEvent(context, "first_order_response");
                trackFacebookEvent(context, "First bid sent");
            }
        }
    }

    /**
     * Logs a call to a delivery point with the point id, phone number and local time as extra hit
     * parameters. user must be non-null, because its label is read before the tracker check.
     */
    public static void trackAddressCall(Context context, User user, String pointId, String phoneNumber) {
        Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
        String category = "Курьер";
        String action = "Звонок";
        String label = user.getUserLabel();
        long responsenumber = 0;

        if (t != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pointId", pointId);
            params.put("phoneNumber", phoneNumber);
            params.put("date", dtfOut.print(DateTime.now()));
            // setAll merges the custom parameters into the event map before build, so they travel
            // in the same hit as the event fields.
            t.send(MapBuilder.createEvent(category, action, label, responsenumber).setAll(params).build());
        }
    }

    /**
     * Mirrors trackResponse with its own "completed" counter. The first completion sends value 0
     * plus the one-time Adjust, AppsFlyer, Baidu and Facebook events; the third completion sends
     * value 3.
     */
    public static void trackOrderComplete(Context context, User user, Order order) {
        if (user != null) {
            SharedPreferences pref = getPreferences();
            long completedOrders = pref.getLong("completed", 0L) + 1;
            pref.edit().putLong("completed", completedOrders).commit();

            Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
            String category = "Курьер";
            String action = null;
            String label = user.getUserLabel();
            Long value = 0L;
            if (completedOrders == 1) {
                action = "Завершение первого заказа";
                value = 0L;
                AdjustEvent adjustEvent = new AdjustEvent("4jzclf");
                Adjust.trackEvent(adjustEvent);
            } else {
                action = "Завершение заказа";
                value = completedOrders;
            }

            if (t != null) {
                t.send(MapBuilder.createEvent(category, action, label, value).build());
            }

            if (completedOrders == 1) {
                trackAppsFlyerEvent(context, action, label, value);
                trackBaiduEvent(context, "first_order_completed");
                trackFacebookEvent(context, "First order completed");
            }
        }
    }

    /**
     * Sends the AppsFlyer rating event at most once per preference file, however often the alert
     * is shown.
     */
    public static void trackRateAlertShow(Context context, User user) {
        if (user != null) {
            if (!isEventAlreadyFired(RATED_APP_PREF)) {
                String action = "Оценка приложения";
                String label = user.getUserLabel();
                Long value = 0L;
                trackAppsFlyerEvent(context, action, label, value);
                setEventFiredOnce(RATED_APP_PREF);
            }
        }
    }

    /**
     * Same once-only pattern as trackRateAlertShow, keyed by TEST_PASSED_PREF.
     */
    public static void trackPassTest(Context context, User user) {
        if (user != null) {
            if (!isEventAlreadyFired(TEST_PASSED_PREF)) {
                String action = "Прошел тест";
                String label = user.getUserLabel();;
                Long value = 0L;
                trackAppsFlyerEvent(context, action, label, value);
                setEventFiredOnce(TEST_PASSED_PREF);
            }
        }
    }

    /**
     * Fires only after trackRegistration ran on this device and approval has not yet been
     * reported. For users who only logged in, IS_APPROVED_TRACKED_PREF is absent, and its default
     * of true keeps this silent.
     */
    public static void trackBecomeApproved(Context context, User user) {
        if (user != null) {
            SharedPreferences pref = getPreferences();
            boolean registered = pref.getBoolean(JUST_REGISTERED_PREF, false);
            boolean tracked = pref.getBoolean(IS_APPROVED_TRACKED_PREF, true);
            if (registered && !tracked) {
                String action = "Одобрение";
                String label = user.getUserLabel();
                Long value = 0L;
                trackAppsFlyerEvent(context, action, label, value);

                // Flipping both flags makes the approval event one-shot until trackRegistration
                // arms it again.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(JUST_REGISTERED_PREF, false);
                editor.putBoolean(IS_APPROVED_TRACKED_PREF, true);
                editor.commit();
            }
        }
    }

    /**
     * orderId becomes the event value when it parses as a long, so "10542" sends 10542. A null or
     * non-numeric id throws inside the try and leaves the value at 0.
     */
    public static void trackPushNotificationClick(Context context, User user, String orderId) {
        if (user != null) {
            Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
            String category = "Курьер";
            String action = "Нажатие на уведомление";
            String label = user.getUserLabel();
            Long value = 0L;
            try {
                value = Long.parseLong(orderId);
            } catch (Exception ex) { }

            if (t != null) {
                t.send(MapBuilder.createEvent(category, action, label, value).build());
            }
        }
    }

    /**
     * Parses the id into the value the same way as trackPushNotificationClick. The debug log is
     * written even when user is null and nothing is sent.
     */
    public static void trackInvalidRestarauntCheckinClick(Context context, User user, String orderId) {
        Log.d("Track invalid checkin");
        if (user != null) {
            String category = "Курьер";
            String action = "Слишком частая отправка чекина на ресторанной доставке";
            String label = user.getUserLabel();
            Long value = 0L;

            Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
            try {
                value = Long.parseLong(orderId);
            } catch (Exception ex) { }

            if (t != null) {
                t.send(MapBuilder.createEvent(category, action, label, value).build());
            }
        }
    }

    /**
     * Every call sends a Google Analytics event whose action is text alone or "text: reason". For
     * example, REGISTER_ERROR with reason "x" gives "Отказано в регистрации: x". The eight listed
     * actions also go to AppsFlyer, once per preference file, keyed by the constant's name(), so
     * only the first call's reason reaches AppsFlyer.
     */
    public static void trackRegistrationAction(Context context, String userInputId, RegistrationAction registrationAction, String reason) {
        String category = "Форма регистрации";
        String action = reason == null ? registrationAction.text : registrationAction.text + ": " + reason;
        String label = userInputId;
        Long value = 0L;

        Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();

        if (t != null) {
            t.send(MapBuilder.createEvent(category, action, label, value).build());
        }

        if (registrationAction == RegistrationAction.OPENED_REGISTRATION_FORM
                || registrationAction == RegistrationAction.PASSPORT_PHOTO_UPLOAD
                || registrationAction == RegistrationAction.PORTRAIT_PHOTO_UPLOAD
                || registrationAction == RegistrationAction.PASSPORT_NUMBER_CHANGED
                || registrationAction == RegistrationAction.CONFIRMATION_CODE_ENTERED
                || registrationAction == RegistrationAction.FIO_BIRTH_DATE
                || registrationAction == RegistrationAction.CHOSE_TRANSPORT_TYPE
                || registrationAction == RegistrationAction.REGISTER_SKIP_PASSPORT_STEP) {
            if (!isEventAlreadyFired(registrationAction.name())) {
                trackAppsFlyerEvent(context, action, label, value);
                setEventFiredOnce(registrationAction.name());
            }
        }

        // Baidu receives only the passport photo upload step.
        if (registrationAction == RegistrationAction.PASSPORT_PHOTO_UPLOAD) {
            trackBaiduEvent(context, "upload_passport_photo");
        }
    }

    /**
     * The caller chooses the label; the value is always 0.
     */
    public static void trackUrgentOrderEvent(Context context, UrgentOrderPopupEvent uopEvent, String label){
        String category = "Удобный заказ";

        Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();

        if (t != null) {
            t.send(MapBuilder.createEvent(category, uopEvent.name, label, 0L).build());
        }
    }

    /**
     * Sends to AppsFlyer only, with null label and value entries in the map.
     */
    public static void trackTransportEvent(Context context, TransportEvent transportEvent) {
        trackAppsFlyerEvent(context, transportEvent.getAction(), null, null);
    }

    /**
     * The phone number becomes the AppsFlyer label, and it is sent only the first time the field
     * is filled.
     */
    public static void trackRegistrationPhoneNumberFilled(Context context, String phoneNumber) {
        if (!isEventAlreadyFired(REGISTRATION_PHONE_NUMBER_ENTERED_PREF)) {
            String action = "Заполнил телефон";
            Long value = 0L;
            trackAppsFlyerEvent(context, action, phoneNumber, value);
            setEventFiredOnce(REGISTRATION_PHONE_NUMBER_ENTERED_PREF);
        }
    }

    /**
     * Gets the tracker through the application instance, so no context is needed; the value is
     * passed as null.
     */
    public static void trackOrderFunnelEvent(OrderFunnelEvent event, String orderId) {
        Tracker tracker = GoogleAnalytics.getInstance(DApplication.getInstance()).getDefaultTracker();

        if (tracker != null) {
            tracker.send(MapBuilder.createEvent("Orders", event.getName(), orderId, null).build());
        }
    }

    /**
     * Carries every AppsFlyer event in this class, each with the two-entry map from
     * createAppsFlyerEventMap.
     */
    public static void trackAppsFlyerEvent(Context context, String action, String label, Long value) {
        AppsFlyerLib.getInstance().trackEvent(context, action, createAppsFlyerEventMap(label, value));
    }

    public static void trackFacebookEvent(Context context, String event) {
        // As in BaseActivity: without a facebook_app_id the SDK is not initialised (DApplication),
        // and AppEventsLogger would throw.
        if (!context.getString(R.string.facebook_app_id).isEmpty()) {
            getAppEventsLogger(context).logEvent(event);
        }
    }

    /**
     * Baidu receives the same string as both event id and label.
     */
    public static void trackBaiduEvent(Context context, String event) {
        StatService.onEvent(context, event, event);
    }

    /**
     * Each call replaces the pending check, so the report runs 180000 ms (3 × 60 × 1000, three
     * minutes) after the latest failed attempt and carries the latest label.
     */
    public static void trackUnsuccessfulLogin(Context context, String userLabel) {
        lastUserLabel = userLabel;
        handler.removeCallbacks(unsuccessfulLoginRunnable);
        handler.postDelayed(unsuccessfulLoginRunnable, 3 * 60 * 1000);
    }

    /**
     * Reports once per threshold whether a package is installed, after the user's completed order
     * count reaches mincompleted. The key is the prefix plus the threshold, so prefix "p" with
     * threshold 10 gives "p10". The flag is committed before the package check, so each threshold
     * reports only the install state seen the first time.
     */
    private static void trackAppInstall(Context context, User user, int mincompleted, String packageName, String keyPrefix, String label) {
        if (user != null && user.getCompletedOrdersCount() >= mincompleted) {
            SharedPreferences pref = getPreferences();
            boolean reported = pref.getBoolean(keyPrefix + mincompleted, false);
            if (!reported) {
                pref.edit().putBoolean(keyPrefix + mincompleted, true).commit();
                boolean installed = AppChecker.isPackageInstalled(packageName);

                Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
                if (t != null) {
                    // The label argument becomes the event category, and the action states the
                    // install result together with the threshold.
                    t.send(MapBuilder.createEvent(label, installed ? "Установленно, заказов >= " + mincompleted : "Не установлено, заказов >= " + mincompleted, user.getUserLabel(), 0L).build());
                }
            }
        }
    }

    /**
     * HashMap accepts null for both entries, which trackTransportEvent relies on.
     */
    public static Map<String, Object> createAppsFlyerEventMap(String label, Long value) {
        Map<String, Object> ev = new HashMap<>();
        ev.put("label", label);
        ev.put("value", value);
        return ev;
    }

    /**
     * putLong unboxes value, so the caller must pass a non-null Long.
     */
    private static Bundle createFacebookEventMap(String label, Long value) {
        final Bundle params = new Bundle();
        params.putString("label", label);
        params.putLong("value", value);
        return params;
    }

    /**
     * Checks the thresholds 0, 1, 10, 50 and 100 in turn. On a first call for a user with 12
     * completed orders, one pass reports 0, 1 and 10, and 50 and 100 wait for later calls.
     */
    private static void trackAppInstall(Context context, User user, String packageName, String keyPrefix, String label) {
        trackAppInstall(context, user, 0, packageName, keyPrefix, label);
        trackAppInstall(context, user, 1, packageName, keyPrefix, label);
        trackAppInstall(context, user, 10, packageName, keyPrefix, label);
        trackAppInstall(context, user, 50, packageName, keyPrefix, label);
        trackAppInstall(context, user, 100, packageName, keyPrefix, label);
    }

    public static void trackBringo(Context context, User user) {
        trackAppInstall(context, user, BRINGO_PACKAGE_NAME, BRINGO_PREF_KEY, "Bringo");
    }

    public static void trackPeshkariki(Context context, User user) {
        trackAppInstall(context, user, PESHKARIKI_PACKAGE_NAME, PESHKARIKI_PREF_KEY, "Peshkariki");
    }

    /**
     * Sent once per preference file, labelled with lastUserLabel. The flag is set only when a
     * tracker exists, so without one the next call tries again. apply writes in the background,
     * unlike the commit calls elsewhere.
     */
    public static void trackStatisticsFirstOpen(){
        String category = "Курьер";
        String action = "Открыл статистику";
        String label = lastUserLabel;
        Long value = 0L;
        boolean b = getPreferences().getBoolean(FIRST_STAT_OPEN_PREF, false);
        if (!b){
            Tracker t = GoogleAnalytics.getInstance(DApplication.getInstance()).getDefaultTracker();
            if (t != null) {
                t.send(MapBuilder.createEvent(category, action, label, value).build());
                getPreferences().edit().putBoolean(FIRST_STAT_OPEN_PREF, true).apply();
            }
        }
    }

    /**
     * Every counter and flag in this class lives in this one private file, so clearing app data
     * resets all once-only events and counters.
     */
    private static SharedPreferences getPreferences() {
        return DApplication.getInstance().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    /**
     * Pairs with isEventAlreadyFired, which treats a missing key as not yet fired.
     */
    private static void setEventFiredOnce(String keyPref){
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(keyPref, true);
        editor.commit();
    }

    private static boolean isEventAlreadyFired(String keyPref){
        SharedPreferences pref = getPreferences();
        return pref.getBoolean(keyPref, false);
    }

    /**
     * Caches the logger in a static field; contexts passed after the first are used only for the
     * null check path.
     */
    private static AppEventsLogger getAppEventsLogger(Context context) {
        if (fbLogger == null) {
            fbLogger = AppEventsLogger.newLogger(context);
        }
        return fbLogger;
    }

    /**
     * Sends the overlay-window and notification permission states as two urgent-order events
     * labelled "true" or "false".
     */
    public static void trackPermissions(Context context) {
        trackUrgentOrderEvent(context, Analytics.UrgentOrderPopupEvent.SYSTEM_DIALOGS_STATE,
                PermissionChecker.isSystemAlertWindowGranted(context) ? "true" : "false");
        trackUrgentOrderEvent(context, Analytics.UrgentOrderPopupEvent.PUSH_MESSAGES_STATE,
                NotificationManagerCompat.from(context).areNotificationsEnabled() ? "true" : "false");
    }

    /**
     * The label is the user's phone number, or null when no user is given; the value is null.
     */
    public static void trackOrdersEnable(OrdersListEvent event, User user) {
        Tracker tracker = GoogleAnalytics.getInstance(DApplication.getInstance()).getDefaultTracker();
        String label = null;

        if (user != null) {
            label = user.getPhone();
        }

        if (tracker != null) {
            tracker.send(MapBuilder.createEvent("Orders List Update", event.getName(), label, null).build());
        }
    }

    /**
     * Sends the map action as the event action and the map type's name as the label, with a null
     * value.
     */
    public static void trackMapsEvent(MapsEvent event, MapsType mapsType) {
        Tracker tracker = GoogleAnalytics.getInstance(DApplication.getInstance()).getDefaultTracker();

        if (tracker != null) {
            tracker.send(MapBuilder.createEvent("Maps", event.getName(), mapsType.getName(), null).build());
        }
    }
}
