/*
 * Holds server-supplied application settings in a process-wide singleton and refreshes them
 * through the Updatable base, reporting two hours as the interval between updates. performUpdate
 * fetches the configuration, copies each key the response contains into a field, and returns null
 * on success or an error code otherwise. Only voiceSignatureEnabled goes to shared preferences: it
 * is restored when the instance is built and saved on the main thread after each successful
 * update. Every other field lives in memory only and is null or zero after a restart until the
 * next successful update.
 */
package com.zenberel.delivery.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.instructions.Instructions;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import org.joda.time.Duration;
import org.json.JSONObject;

public class AppConfig extends Updatable{

    private static final long serialVersionUID = 7226857225883029077L;

    private static AppConfig instance;

    /**
     * The lock is on the class, so concurrent first calls still build a single instance.
     */
    public static AppConfig getInstance() {
        synchronized (AppConfig.class) {
            if (instance == null) {
                instance = new AppConfig();
            }

            return instance;
        }
    }

    private String quizCode;
    @Deprecated
    private String messageHowToGetSnilsHtml;
    @Deprecated
    private String messageHowToGetInnHtml;
    @Deprecated
    private String messageHowToGetPhotoHtml;
    private String stripeRedirectUrl;
    @Deprecated
    private String payOnlineCompleteUrl;
    @Deprecated
    private String payOnlineFailUrl;
    @Deprecated
    private String addBankCardCompleteUrl;
    @Deprecated
    private String addBankCardFailUrl;
    private boolean voiceSignatureEnabled;

    private Instructions courierInstructions;
    private double feeFreeWithdrawLimit;
    private String latestBuild;
    private String latestAndroidApkUrl;

    private AppConfig() {
        restore();
    }

    /**
     * An app-private preferences file, used by both restore and save.
     */
    private SharedPreferences getPreferences() {
        return DApplication.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    private synchronized void restore() {
        // This is the only restored value; it defaults to false when nothing has been saved.
        voiceSignatureEnabled = getPreferences().getBoolean("voiceSignatureEnabled", false);
    }

    private synchronized void save() {
        final SharedPreferences pref = getPreferences();
        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("voiceSignatureEnabled", voiceSignatureEnabled);
        edit.commit();
    }

    @Override
    protected long getTimeBetweenUpdates() {
        return Duration.standardHours(2).getMillis();
    }

    @Override
    protected Consts.Errors performUpdate() {
        Consts.Errors error = null;
        Response response = Server.sendRequest(Consts.Methods.GET_APP_CONFIG, false);
        if (response.isSuccessful()) {
            try {
                // A response without an app_config object throws here and is reported below as
                // UNKNOWN_ERROR.
                final JSONObject appConfigJson = response.getJsonObject().getJSONObject("app_config");
                // Each key is copied only when present, so a response that omits a key keeps the
                // previous value.
                if (appConfigJson.has("approval_quiz_code")) {
                    quizCode = ParseUtils.objToStr(appConfigJson.get("approval_quiz_code"));
                }
                if (appConfigJson.has("courier_info_how_to_get_snils_html")) {
                    messageHowToGetSnilsHtml = ParseUtils.objToStr(appConfigJson.get("courier_info_how_to_get_snils_html"));
                }
                if (appConfigJson.has("courier_info_how_to_get_inn_html")) {
                    messageHowToGetInnHtml = ParseUtils.objToStr(appConfigJson.get("courier_info_how_to_get_inn_html"));
                }
                if (appConfigJson.has("courier_info_how_to_make_photo_html")) {
                    messageHowToGetPhotoHtml = ParseUtils.objToStr(appConfigJson.get("courier_info_how_to_make_photo_html"));
                }
                if (appConfigJson.has("stripe_redirect_uri")) {
                    stripeRedirectUrl = ParseUtils.objToStr(appConfigJson.get("stripe_redirect_uri"));
                }
                if (appConfigJson.has("courier_instructions")) {
                    courierInstructions = Instructions.fromJson(appConfigJson.getJSONArray("courier_instructions"));
                }
                if (appConfigJson.has("fee_free_withdraw_limit")) {
                    feeFreeWithdrawLimit = ParseUtils.objToDouble(appConfigJson.get("fee_free_withdraw_limit"));
                }
                if (appConfigJson.has("latest_android_apk_build")) {
                    latestBuild = ParseUtils.objToStr(appConfigJson.get("latest_android_apk_build"));
                }
                if (appConfigJson.has("latest_android_apk_url")) {
                    latestAndroidApkUrl = ParseUtils.objToStr(appConfigJson.get("latest_android_apk_url"));
                }

                // Only the save is posted to the main looper; the fields are already updated on
                // the thread running the update.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        save();
                    }
                });
            } catch (Exception e) {
                // Fields assigned before the failure keep their new values, and no save is posted.
                Log.e("Cannot update app config", e);
                Log.sendException("SERVER: Cannot parse " + this.getClass().getSimpleName(), e);
                error = Consts.Errors.UNKNOWN_ERROR;
            }
        } else {
            // Transport and server errors are passed through unchanged.
            error = response.getError();
        }

        return error;
    }

    public String getStripeRedirectUrl() {
        return stripeRedirectUrl;
    }

    @Deprecated
    public String getPayOnlineFailUrl() {
        return payOnlineFailUrl;
    }

    @Deprecated
    public String getPayOnlineCompleteUrl() {
        return payOnlineCompleteUrl;
    }

    @Deprecated
    public String getMessageHowToGetSnils() {
        // Falls back to the bundled localized text when the server sent no HTML or an empty
        // string.
        return messageHowToGetSnilsHtml != null && !messageHowToGetSnilsHtml.isEmpty() ?
                messageHowToGetSnilsHtml :
                DApplication.getInstance().getResources().getString(R.string.how_to_get_snils_alert_message);
    }

    @Deprecated
    public String getMessageHowToGetInn() {
        return messageHowToGetInnHtml != null && !messageHowToGetInnHtml.isEmpty() ?
                messageHowToGetInnHtml :
                DApplication.getInstance().getResources().getString(R.string.how_to_get_inn_alert_message);
    }

    @Deprecated
    public String getMessageHowToGetPhoto() {
        return messageHowToGetPhotoHtml != null && !messageHowToGetPhotoHtml.isEmpty() ?
                messageHowToGetPhotoHtml :
                DApplication.getInstance().getResources().getString(R.string.how_to_make_good_photo_description);
    }

    public boolean useVoiceSignature() {
        return false;
    }

    public Instructions getCourierInstructions() {
        return courierInstructions;
    }

    public boolean useAutoassign() {
        return false;
    }

    @Deprecated
    public String getAddBankCardCompleteUrl() {
        return addBankCardCompleteUrl;
    }

    @Deprecated
    public String getAddBankCardFailUrl() {
        return addBankCardFailUrl;
    }

    public double getFeeFreeWithdrawLimit() {
        // Stays 0.0 until a response includes fee_free_withdraw_limit.
        return feeFreeWithdrawLimit;
    }

    public String getLatestBuild() {
        // Stays null until a response includes latest_android_apk_build; the value is kept as
        // text.
        return latestBuild;
    }

    public String getLatestAndroidApkUrl() {
        return latestAndroidApkUrl;
    }
}
