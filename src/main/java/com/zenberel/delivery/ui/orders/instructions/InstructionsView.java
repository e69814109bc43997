/*
 * Renders a list of instructions as a single HTML page in a WebView with JavaScript enabled,
 * separating the entries with a horizontal rule. Links with an http or https scheme are opened by
 * another app through an ACTION_VIEW intent instead of inside the view.
 */
package com.zenberel.delivery.ui.orders.instructions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenberel.delivery.model.instructions.Instruction;
import com.zenberel.utils.DIPConvertor;

import java.util.List;

public class InstructionsView extends WebView {

    private List<Instruction> instructions;
    private Context context;

    public InstructionsView(Context context, List<Instruction> instructions) {
        super(context);
        this.instructions = instructions;
        this.context = context;

        // Adds 8 dp of horizontal padding on each side, converted to pixels.
        this.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for a null URL or for any other scheme lets the WebView handle
                // it; returning true for web links stops the WebView from navigating away from the
                // instructions page.
                if (url == null)
                    return false;

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return false;
            }
        });

        getSettings().setJavaScriptEnabled(true);
        String data = getHtmlFromInstructions(instructions);
        // The HTML is loaded from a string as UTF-8 with empty base and history URLs.
        loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    private String getHtmlFromInstructions(List<Instruction> instructions) {
        StringBuilder builder = new StringBuilder();
        // The separator is added after every entry except the last: three instructions give A,
        // rule, B, rule, C, one instruction gives no rule, and an empty list gives an empty page.
        for (int i = 0; i < instructions.size(); i++) {
            builder.append(instructions.get(i).getData());
            if (instructions.size() != 1 && i != instructions.size() - 1)
                builder.append("<br><hr><br>");
        }

        return builder.toString();
    }
}
