package com.zenberel.delivery.ui.help;

import com.zenberel.delivery.R;

import java.io.Serializable;

/**
 * A help slideshow: the XML resource HelpParser reads (res/xml) and its title. Passed to
 * HelpActivity as a Serializable extra.
 */
public enum Topic implements Serializable {
    BEGINNER_HELP(R.xml.help_beginner, R.string.help_topic_beginner),
    ORDERS_HELP(R.xml.help_orders, R.string.help_topic_orders),
    PAYMENTS_HELP(R.xml.help_payments, R.string.help_topic_payments);

    public final int resId;
    public final int titleRes;

    Topic(int resId, int titleRes) {
        this.resId = resId;
        this.titleRes = titleRes;
    }
}
