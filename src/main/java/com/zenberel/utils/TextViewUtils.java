/*
 * Turns an HTML string into styled text and sends each of its links to a callback supplied by the
 * caller.
 */
package com.zenberel.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class TextViewUtils {

    public interface OnLinkClickListener {
        void onLinkClicked(String url);
    }

    /**
     * Shows the HTML in the text view. Tapping a link calls the listener with the link's URL
     * instead of opening it.
     */
    public static void setTextViewHTML(TextView textView, String html, final OnLinkClickListener listener) {
        // A null html shows empty text rather than failing.
        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        // The text is copied into a builder so its spans can be swapped. getSpans returns an
        // array, so changing spans inside the loop is safe.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            // The URLSpan is removed so its own click handling no longer runs; the replacement
            // keeps the same range and flags.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no listener, a tap does nothing.
                    if (listener != null) {
                        listener.onLinkClicked(span.getURL());
                    }
                }
            }, start, end, flags);
        }
        textView.setText(text);
        // Without LinkMovementMethod, the ClickableSpans would never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
