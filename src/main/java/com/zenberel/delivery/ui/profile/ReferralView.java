/*
 * Shows one referral as a row. The email and phone lines collapse when empty, the phone is
 * formatted through the current locale's phone utilities, and the referral's status picks a
 * localized status text. Child views are looked up only after inflation, so setReferral must be
 * called on an inflated instance.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Referral;

public class ReferralView extends LinearLayout {

    /**
     * Holds the last referral passed to setReferral; getReferral returns it unchanged.
     */
    private Referral referral;
    private TextView nameView;
    private TextView phoneView;
    private TextView statusView;

    public ReferralView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so they are looked up here and not in
        // the constructor.
        nameView = (TextView) findViewById(R.id.nameView);
        phoneView = (TextView) findViewById(R.id.phoneView);
        statusView = (TextView) findViewById(R.id.statusView);
    }


    public Referral getReferral() {
        return referral;
    }

    public void setReferral(Referral referral) {
        this.referral = referral;

        // The email is shown in the view called nameView; an empty or null email sets it to GONE
        // so that no blank line remains.
        if (TextUtils.isEmpty(referral.getEmail())) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(referral.getEmail());
        }
        if (TextUtils.isEmpty(referral.getPhone())) {
            phoneView.setVisibility(View.GONE);
        } else {
            phoneView.setVisibility(View.VISIBLE);
            // The raw phone is passed through the locale's formatter, so the stored form and the
            // displayed form can differ.
            phoneView.setText(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(referral.getPhone()));
        }

        // Each status maps to its own string resource; UNKNOWN clears the text so that the text
        // from an earlier referral is not left behind.
        switch (referral.getStatus()) {
            case NOT_REGISTERED:
                statusView.setText(getContext().getString(R.string.referral_status_not_registered));
                break;
            case REGISTERED:
                statusView.setText(getContext().getString(R.string.referral_status_not_approved));
                break;
            case APPROVED:
                statusView.setText(getContext().getString(R.string.referral_status_not_active));
                break;
            case COMPLETE:
                statusView.setText(getContext().getString(R.string.referral_status_active));
                break;
            case UNKNOWN:
                statusView.setText("");
                break;
        }
    }
}
