/*
 * Shows the app name with the installed version, then reads the app's public Play Store page in
 * the background to find the latest published version and tell the user whether an update is
 * available. onCreate reads versionName, fills in the title, shows a loading indicator and starts
 * GetAppVersionTask. The task's background step downloads the HTML and scans it. Its UI-thread
 * step swaps the indicator for the version it found or for an 'unknown' text, compares the two
 * versions with needsUpdate and sets the status text and the button label to match. The button
 * opens the app's market page either way.
 */
package com.zenberel.delivery.ui.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleImpl;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;

import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends BaseActivity {
    private TextView titleView;
    private View latestVersionLoading;
    private TextView latestVersionValue;
    private Button updateButton;
    private TextView versionStatusView;

    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the package lookup fails, appVersion stays null and the title is still built from it.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Cannot display version number", e);
        }

        setContentView(R.layout.about_activity);

        titleView = (TextView) findViewById(R.id.titleView);
        latestVersionLoading = findViewById(R.id.latestVersionLoading);
        latestVersionValue = (TextView) findViewById(R.id.latestVersionValue);
        versionStatusView = (TextView) findViewById(R.id.versionStatusView);
        updateButton = (Button) findViewById(R.id.updateButton);

        // Under Locale.CH the update button is removed from the layout.
        if (LocaleImpl.is(Locale.CH)) {
            updateButton.setVisibility(View.GONE);
        }

        titleView.setText(String.format(
                "%s v%s",
                getString(R.string.app_name),
                appVersion
        ));

        // Loading state until the task returns. The status view uses INVISIBLE rather than GONE,
        // so it keeps its space and the layout does not shift when it appears.
        latestVersionLoading.setVisibility(View.VISIBLE);
        latestVersionValue.setVisibility(View.GONE);
        versionStatusView.setVisibility(View.INVISIBLE);

        updateButton.setOnClickListener(updateButtonClickListener);

        // The task is an inner class, so it can update this activity's views in onPostExecute.
        new GetAppVersionTask().execute();
    }

    private class GetAppVersionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String version = null;
            try {
                // The store page is fetched for this app's own package name.
                URL url = new URL("https://play.google.com/store/apps/details?id=" + getPackageName());
                URLConnection connection = url.openConnection();
                String html = InputStreamUtils.toString(connection.getInputStream());
                // Group 1 captures the text between the tag that carries
                // itemprop="softwareVersion" and the next tag. For example, <div
                // itemprop="softwareVersion"> 2.5 </div> gives " 2.5 ", which is trimmed to "2.5".
                // Only the first match is used.
                Pattern regex = Pattern.compile("<[^><]*itemprop=\"softwareVersion\">([^><]*)<[^><]*>");
                Matcher matcher = regex.matcher(html);
                if (matcher.find()) {
                    version = matcher.group(1).trim();
                }
            } catch (Exception e) {
                // We don't want to crash if version number is not found for some reason
            }

            return version;
        }

        /**
         * Checks needsUpdate assuming Version1 and Version2 are digits separated with one dot.
         * If either version cannot be parsed this way, they will be checked for equality
         */
        private boolean needsUpdate(String currentVersion, String googleVersion) {
            // The pattern is anchored, so only the full form major.minor matches. "2.15" matches,
            // but "2.15.1" and "2" do not, and both go to the equality fallback.
            Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)$");
            Matcher currentMatcher = pattern.matcher(currentVersion);
            Matcher googleMatcher = pattern.matcher(googleVersion);
            if (currentMatcher.find() && googleMatcher.find()) {
                // Parts are compared as numbers, not strings: current "2.9" against store "2.10"
                // has equal majors and 10 > 9, so it returns true. Current "3.0" against store
                // "2.9" returns false.
                try {
                    int cMainVersion = Integer.parseInt(currentMatcher.group(1));
                    int gMainVersion = Integer.parseInt(googleMatcher.group(1));
                    if (gMainVersion != cMainVersion) {
                        if (gMainVersion > cMainVersion) {
                            //update
                            return true;
                        } else {
                            //googleVersion < currentVersion
                            return false;
                        }
                    } else {
                        // The minor parts are compared only when the majors are equal.
                        int cSubVersion = Integer.parseInt(currentMatcher.group(2));
                        int gSubVersion = Integer.parseInt(googleMatcher.group(2));
                        //check subversion
                        if (gSubVersion > cSubVersion) {
                            //google better - update
                            return true;
                        } else {
                            //currentVersion not older than googleVersion
                            return false;
                        }
                    }
                } catch (Exception e) {
                    //fall back to the equality check below
                }
            }
            //fall back to checking whether they are equal
            return !currentVersion.equalsIgnoreCase(googleVersion);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // isEmpty covers both the null returned on any failure and an empty match.
            if (TextUtils.isEmpty(result)) {
                latestVersionLoading.setVisibility(View.GONE);
                latestVersionValue.setVisibility(View.VISIBLE);
                latestVersionValue.setText(R.string.about_version_unknown);
                versionStatusView.setVisibility(View.INVISIBLE);
            } else {
                latestVersionLoading.setVisibility(View.GONE);
                latestVersionValue.setVisibility(View.VISIBLE);
                latestVersionValue.setText(result);
                versionStatusView.setVisibility(View.VISIBLE);
                // needsUpdate decides only the status text and the button label. The button action
                // is the same in both branches.
                if (needsUpdate(appVersion, result)) {
                    versionStatusView.setText(R.string.about_needs_update);
                    updateButton.setText(R.string.about_update);
                } else {
                    versionStatusView.setText(R.string.about_up_to_date);
                    updateButton.setText(R.string.about_view);
                }
            }
        }
    }


    /**
     * The listener is a field initializer, so it already exists when onCreate attaches it to the
     * button.
     */
    private View.OnClickListener updateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The market scheme opens the store app's page for this package.
            Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
            startActivity(marketIntent);
        }
    };
}
