package com.zenberel.delivery.ui.authorization;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;

/**
 * Shows a terms page in a WebView: the URL in the URL_PARAM extra, or the locale's user agreement
 * (EULA) when the extra is missing or empty.
 */
public class EULAActivity extends BaseActivity {

    public static final String URL_PARAM = "URL_PARAM";

    private WebView webView;
    private ProgressBar loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_activity);

        ActivityBar activityBar = (ActivityBar) findViewById(R.id.activityBar);
        activityBar.setTitle(R.string.eula_title);

        webView = (WebView) findViewById(R.id.webView);
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);

        String url = getIntent().getStringExtra(URL_PARAM);
        if (TextUtils.isEmpty(url)) {
            url = LocaleFactory.getInstance().getEula();
        }

        // Links inside the terms open in this view too; the spinner shows until a page is done.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingIndicator.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened from the terms before it leaves the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
