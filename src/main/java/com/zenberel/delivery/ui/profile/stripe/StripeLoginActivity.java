/*
 * Connects a courier's Stripe account through Stripe's OAuth page, shown in a WebView. Every
 * navigation is intercepted: a URL containing the redirect URL ends the login, and any other URL
 * is loaded in the same WebView. On completion the code query parameter is sent to the server in a
 * background task. A reported success marks the current user as connected, and in every outcome a
 * non-cancelable message closes the activity when OK is pressed.
 */
package com.zenberel.delivery.ui.profile.stripe;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AppConfig;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.ParseUtils;

import org.json.JSONException;

/**
 * Class that is responsible for stripe account connecting
 */
public class StripeLoginActivity extends BaseActivity {

    /**
     * Format template: the first placeholder is the client id and the second is the redirect URI.
     */
    private static final String STRIPE_URL = "https://connect.stripe.com/oauth/authorize?response_type=code&client_id=%1$s&scope=read_write&redirect_uri=%2$s";

    private WebView webView;
    /**
     * Default redirect target, replaced in onCreate by the configured value when the config has
     * one.
     */
    private String redirectUrl = "https://couriers.example";
    private DProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        // The dialog is shown at once, before the first page starts; the WebView callbacks then
        // show and dismiss it again.
        progressDialog = DProgressDialog.show(this, R.string.loading, R.string.please_wait);
        webView = (WebView) findViewById(R.id.webView);

        // A non-empty configured redirect URL wins. The same value is sent in the authorize URL
        // and matched in loginComplete, so the two uses stay identical.
        if (!TextUtils.isEmpty(AppConfig.getInstance().getStripeRedirectUrl())) {
            redirectUrl = AppConfig.getInstance().getStripeRedirectUrl();
        }

        final String stripeUrl = String.format(STRIPE_URL, "", redirectUrl);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true for every URL keeps all navigation inside this WebView instead of
                // handing links to another app.
                boolean loginComplete = loginComplete(url);

                if (loginComplete) {
                    String code = getAuthorizationCode(url);
                    // A redirect without a code parameter shows the error message and finishes the
                    // activity once OK is pressed.
                    if (code != null) {
                        updateStripeToken(code);
                    } else {
                        Messenger.MessageBuilder b = new Messenger.MessageBuilder();
                        b.setMessage(R.string.error_stripe_auth);
                        b.setCancelable(false);
                        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        b.create().show();
                    }
                    return true;
                } else {
                    // Non-redirect URLs are loaded explicitly here, because returning true
                    // suppresses the default load.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page shows the dialog again; onPageFinished or onReceivedError hides
                // it.
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(stripeUrl);
    }

    private boolean loginComplete(String url) {
        // This is a plain substring test, so any URL that contains the redirect URL anywhere,
        // including inside its query, counts as complete.
        return url.contains(redirectUrl);
    }

    private String getAuthorizationCode(String url) {
        // The sanitizer parses the URL's query; getValue returns null when there is no code
        // parameter, and the caller treats that as failure.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        sanitizer.parseUrl(url);
        return sanitizer.getValue("code");
    }

    private void updateStripeToken(String code) {
        // A new AsyncTask runs for each completed login, with the activity as the context for its
        // dialog.
        SendStripeAuthCodeTask getStripeTokenTask = new SendStripeAuthCodeTask(this, code);
        getStripeTokenTask.execute();
    }

    private class SendStripeAuthCodeTask extends AsyncTask<Void, Void, Response> {
        protected Context context;
        private String authorizationCode;
        private DProgressDialog dialog;

        public SendStripeAuthCodeTask(Context aContext, String authorizationCode) {
            context = aContext;
            this.authorizationCode = authorizationCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DProgressDialog.show(context, R.string.registration_stripe_auth_title,
                    R.string.registration_stripe_auth);
            dialog.show();
        }

        @Override
        protected Response doInBackground(Void... params) {
            User currentUser = AuthorizationManager.getInstance().getCurrentUser();
            // Runs off the main thread and posts the code, with the current user, to the
            // add-account method.
            return Server.postRequest(Consts.Methods.ADD_STRIPE_ACCOUNT_ID, currentUser, "code", authorizationCode);
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            if (dialog != null) {
                dialog.dismiss();
            }

            // Starts as the error message and switches to success only when the call succeeded and
            // its result field parses to true; a JSON error keeps the error message.
            int i = R.string.error_stripe_auth;
            if (response.isSuccessful()) {
                try {
                    boolean result = ParseUtils.objToBoolean(response.getJsonObject().get("result"));
                    if (result) {
                        User user = AuthorizationManager.getInstance().getCurrentUser();
                        if (user != null) {
                            // Stores a fixed account id value on the local user and saves it; the
                            // reply handled here carries no account id.
                            user.setStripeAccountId("account_temp");
                            user.update();
                        }
                        i = R.string.success_stripe_auth;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Both outcomes end in the same non-cancelable dialog, whose OK button closes the
            // activity.
            Messenger.MessageBuilder b = new Messenger.MessageBuilder();
            b.setMessage(i);
            b.setCancelable(false);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            b.create().show();
        }
    }
}
