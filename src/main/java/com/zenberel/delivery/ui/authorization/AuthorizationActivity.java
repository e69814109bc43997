/*
 * Signs a user in with phone number and password and offers password recovery by SMS. The sign-in
 * button runs login, which strips and validates the number, calls AuthorizationManager.loginQuick
 * and opens ProfileActivity on success. The forgot-password button is gated by an EventWatcher
 * that only successful requests feed; it asks the server to send a recovery SMS and keeps any
 * returned session in a static field. A failed plain login retries once with that session, and a
 * successful login clears it. The typed phone is saved on pause and filled in again when the
 * screen is created.
 */
package com.zenberel.delivery.ui.authorization;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.utils.EventWatcher;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.PhoneNumberEditView;
import com.zenberel.utils.SavePhoneManager;

public class AuthorizationActivity extends BaseActivity {
    private PhoneNumberEditView phoneEditText;
    private EditText passwordEditText;
    private EventWatcher restorePasswordCallWatcher;
    /**
     * Cooldown for recovery requests in seconds, passed to EventWatcher as 30 * 1000 = 30000 ms.
     */
    private static final int RESTORE_PASSWORD_TIMEOUT_SEC = 30;
    /**
     * Static so the recovery session outlives this activity instance, for example when the screen
     * is recreated after the SMS request; null when no recovery is pending.
     */
    private static String restorePasswordSession;
    private SavePhoneManager savePhoneManager = new SavePhoneManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization_activity);

        restorePasswordCallWatcher = new EventWatcher(this, RESTORE_PASSWORD_TIMEOUT_SEC * 1000L, "restorePasswordRequest");

        ((ActivityBar) findViewById(R.id.activityBar)).setTitle(R.string.sign_in);
        phoneEditText = (PhoneNumberEditView) findViewById(R.id.phoneEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        phoneEditText.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());

        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // canExecute depends on track(), which restorePassword calls only on success, so
                // failed requests do not start the cooldown.
                if (restorePasswordCallWatcher.canExecute()) {
                    restorePassword();
                } else {
                    MessageBox.show(R.string.error, R.string.restore_password_too_often);
                }
            }
        });

        // Prefills the phone that onPause saved, if SavePhoneManager still reports it as valid.
        if (savePhoneManager.isSavedPhoneValid()) {
            phoneEditText.setText(savePhoneManager.getSavedPhone());
        }

        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null restore session marks a plain attempt, which may fall back to the
                // recovery session if it fails.
                login(null);
            }
        });
    }

    private void login(final String restoreSession) {
        // Keeps digits only, so "+7 (912) 345-67-89" becomes "79123456789" before validation and
        // conversion to server form.
        final String phone = phoneEditText.getText().toString().replaceAll("[^\\d]", "");
        final String code = passwordEditText.getText().toString();

        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            MessageBox.show(R.string.auth_all_fields_requared, Icon.WARNING);
            return;
        }

        if (!LocaleFactory.getInstance().getPhoneUtils().isValidNumber(phone)) {
            MessageBox.show(R.string.invite_failed_invalid_phone, Icon.WARNING);
            return;
        }

        final DProgressDialog progressDialog = DProgressDialog.show(AuthorizationActivity.this, getString(R.string.logging_in),
                getString(R.string.please_wait));

        AuthorizationManager.getInstance().loginQuick(LocaleFactory.getInstance().getPhoneUtils().toServerForm(phone), code, restoreSession,
                new TaskListener() {

                    @Override
                    public void onTaskFailed(Consts.Errors error) {
                        progressDialog.dismiss();
                        // A failed plain attempt is retried once with the session from the
                        // recovery SMS; the retry passes a non-null restoreSession, so its own
                        // failure falls through to the messages below and does not loop.
                        if (restoreSession == null && restorePasswordSession != null) {
                            login(restorePasswordSession);
                        } else {
                            switch (error) {
                                case INVALID_PHONE:
                                    MessageBox.show(R.string.invite_failed_invalid_phone, Icon.WARNING);
                                    break;
                                case INVALID_CODE:
                                    MessageBox.show(R.string.profile_phone_wrong_code, Icon.WARNING);
                                    break;
                                case INCORRECT_CREDENTIALS:
                                    MessageBox.show(R.string.error_wrong_phone_code, Icon.WARNING);
                                    // Only wrong credentials are sent to analytics, with the
                                    // digits-only phone.
                                    Analytics.trackUnsuccessfulLogin(AuthorizationActivity.this, phone);
                                    break;
                                case COURIER_IS_BANNED:
                                    MessageBox.show(R.string.you_are_banned_message, Icon.WARNING);
                                    break;
                                case NO_INTERNET:
                                    MessageBox.show(R.string.no_internet, Icon.WARNING);
                                    break;
                                default:
                                    MessageBox.show(R.string.error_unknown, Icon.WARNING);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onTaskComplete() {
                        progressDialog.dismiss();

                        // Clearing the session ends any pending recovery, so later failed logins
                        // are not retried with it.
                        restorePasswordSession = null;

                        Analytics.trackLogin(AuthorizationActivity.this, AuthorizationManager.getInstance().getCurrentUser());

                        Intent intent = new Intent(AuthorizationActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        // finish removes the sign-in screen, so going back from the profile does
                        // not return here.
                        finish();
                    }
                });
    }

    void restorePassword() {
        // Emptiness is checked on the raw text before non-digits are stripped; text made only of
        // symbols passes here and is left to isValidNumber below.
        if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
            MessageBox.show(R.string.auth_restore_password_phone_required, Icon.WARNING);
            return;
        }
        final String phone = phoneEditText.getText().toString().replaceAll("[^\\d]", "");

        if (!LocaleFactory.getInstance().getPhoneUtils().isValidNumber(phone)) {
            MessageBox.show(R.string.invite_failed_invalid_phone, Icon.WARNING);
            return;
        }

        final DProgressDialog progressDialog = DProgressDialog.show(AuthorizationActivity.this, getString(R.string.please_wait),
                getString(R.string.loading));

        new AsyncTask<Void, Void, Consts.Errors>() {
            @Override
            protected Consts.Errors doInBackground(Void... params) {
                Response result = Server.sendRequest(Consts.Methods.SEND_RECOVERING_PASSWORD_SMS, false, new String[]{
                        "phone", LocaleFactory.getInstance().getPhoneUtils().toServerForm(phone)});

                if (result.isSuccessful()) {
                    try {
                        // A successful response may lack a session, in which case any earlier
                        // session stays; parse failures are only logged and do not change the
                        // returned error.
                        if (result.getJsonObject().has("session")) {
                            restorePasswordSession = ParseUtils.objToStr(result.getJsonObject().get("session"));
                        }
                    } catch (Exception e) {
                        Log.e("Failed to get session after restoring password", e);
                    }
                }

                // A null error means success, which onPostExecute relies on.
                return result.getError();
            }

            @Override
            protected void onPostExecute(Consts.Errors result) {
                progressDialog.dismiss();

                if (result == null) {
                    // The cooldown starts only here, after a successful request.
                    restorePasswordCallWatcher.track();
                    MessageBox.show(getString(R.string.profile_resend_sms_success), Icon.INFO);
                } else if (result == Consts.Errors.INVALID_PHONE) {
                    MessageBox.show(R.string.invite_failed_invalid_phone, Icon.WARNING);
                } else if (result == Consts.Errors.INVALID_CODE) {
                    MessageBox.show(R.string.profile_phone_wrong_code, Icon.WARNING);
                } else if (result == Consts.Errors.NO_INTERNET) {
                    MessageBox.show(R.string.no_internet, Icon.WARNING);
                } else {
                    MessageBox.show(R.string.error_unknown, Icon.WARNING);
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the text as typed, formatting included, and only when it is non-empty, so clearing
        // the field does not erase the saved number.
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            savePhoneManager.savePhone(phoneEditText.getText().toString());
        }
    }
}
