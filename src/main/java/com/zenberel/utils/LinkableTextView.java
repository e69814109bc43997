/*
 * Renders a string containing anchor tags as styled text in which each anchor title becomes a tap
 * target. A tap opens a web view for http links, or the order details or profile screens for paths
 * shaped like /type/value. setLinkableText reads the raw markup with a regex and builds each
 * Intent up front. It then attaches a clickable span where the title appears in the rendered text
 * and records href and title in a map read by hasLinks and getLinks. An optional listener is told
 * just before any navigation starts.
 */
package com.zenberel.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkableTextView extends AppCompatTextView {
    public static interface NavigationListener {
        void onNavigationHappen();
    }

    private static final String TYPE_ORDER = "order";
    private static final String TYPE_PROFILE = "profile";
    private static final String LINK_PROFILE_SETTINGS = "settings";
    private static final String LINK_PROFILE_SCHEDULED_WORK = "timetable";

    /**
     * Maps each href to its raw title and is refilled on every setLinkableText call. A repeated
     * href keeps only its last title.
     */
    private HashMap<String, String> links = new HashMap<>();
    private NavigationListener navigationListener;

    public LinkableTextView(Context context) {
        super(context);
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLinkableText(CharSequence messageText) {
        configureClickableMessage(messageText);
    }

    /**
     * Parse message and create links for parsed URLs
     * Pattern used: <br></br>
     * <a href="#URL">#TITLE</a>
     *
     * @param sequence
     */
    private void configureClickableMessage(CharSequence sequence) {
        links.clear();

        // Null or empty input leaves the link map empty and the text already shown untouched.
        if (sequence == null || sequence.length() == 0)
            return;

        // The regex runs on the raw markup to read the hrefs, while spans go on the rendered text,
        // whose offsets differ from the markup's.
        Pattern p = Pattern.compile("<a href=\"(.*?)\">(.*?)</a>");
        Matcher m = p.matcher(sequence);
        final CharSequence chars = Html.fromHtml(sequence.toString());
        SpannableStringBuilder s = new SpannableStringBuilder(chars);
        // Drops the spans Html.fromHtml created, including its own URL spans, so only the spans
        // added below react to taps.
        s.clearSpans();
        while (m.find()) {
            final String url = m.group(1);
            String text = m.group(2);
            final Intent intent = getLinkAction(url);
            ClickableSpan clickHandler = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // An href that getLinkAction cannot map still gets a span, but tapping it does
                    // nothing.
                    if (intent != null) {
                        if (navigationListener != null) {
                            navigationListener.onNavigationHappen();
                        }
                        getContext().startActivity(intent);
                    }
                }
            };
            String shownText = Html.fromHtml(text).toString();
            // The first occurrence wins, so two anchors with the same title both mark the first
            // one. A title that is not found gets no span but is still recorded in the map.
            int startIndex = chars.toString().indexOf(shownText);
            int endIndex = startIndex + shownText.length();
            if (startIndex >= 0)
                s.setSpan(clickHandler, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            links.put(url, text);
        }
        setText(s);
        setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick; without it the spans
        // would not respond.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Intent getLinkAction(String url) {
        Intent intent = null;
        //test if it's common url
        Pattern p = Pattern.compile("http|https");
        Matcher m = p.matcher(url);
        // find() matches anywhere in the string, so any href containing "http" is opened with
        // ACTION_VIEW.
        if (m.find()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            return intent;
        }
        //test if link is type-based
        p = Pattern.compile("/(.*)/(.*)");
        m = p.matcher(url);
        if (m.find()) {
            String type = m.group(1);
            String link = m.group(2);
            switch (type) {
                case TYPE_ORDER:
                    intent = new Intent(getContext(), OrderDetailsActivity.class);
                    intent.putExtra("order_id", link);
                    break;
                case TYPE_PROFILE:
                    intent = new Intent(getContext(), ProfileActivity.class);
                    // An unrecognised profile link still opens the profile screen, just without a
                    // profile_screen extra. An unknown type leaves the intent null.
                    switch (link) {
                        case LINK_PROFILE_SETTINGS:
                            intent.putExtra("profile_screen", ProfileActivity.ProfileScreen.SETTINGS);
                            break;
                        case LINK_PROFILE_SCHEDULED_WORK:
                            intent.putExtra("profile_screen", ProfileActivity.ProfileScreen.FULL_TIME_WORK);
                            break;
                    }
                    break;
            }
        }
        return intent;
    }

    public boolean hasLinks() {
        return !links.isEmpty();
    }

    public HashMap<String, String> getLinks() {
        // Returns the live map, so changes made through it are seen by hasLinks.
        return links;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }


}
