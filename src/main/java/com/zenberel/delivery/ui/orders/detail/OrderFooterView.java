/*
 * Footer for an order's detail screen that holds the buttons for acting on the order and a few
 * hints. init inflates the layout into this vertical LinearLayout, looks up the child views and
 * wires the accept, cancel, abandon-changes and accept-changes buttons to matching
 * OrderDetailsActivity methods. It also wires a sign-up button that opens registration. The
 * setters from the holder interface store the order and the diff flag, and refresh() then decides
 * which buttons and hints are visible. That choice rests on the order type, the auction and bid
 * state, the signed-in user and the diff flag. setOrder must be called before refresh, which reads
 * the order without a null check.
 */
package com.zenberel.delivery.ui.orders.detail;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.authorization.EULAActivity;
import com.zenberel.delivery.ui.authorization.RegistrationActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.detail.viewholders.OrderDetailsHolder;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.ContextClickHelper;

public class OrderFooterView extends LinearLayout implements OrderDetailsHolder {

    private Order order;
    private boolean showDiff;
    private ViewGroup diffButtonsContainer;
    private ViewGroup decisionButtonsContainer;
    private TextView termsAndConditionsTextView;
    private TextView closeTimedOrderHint;
    private Button signUpButton;
    private Button acceptButton;
    private Button cancelAcceptButton;
    private ButtonPlus abandonChangedOrderButton;
    private ButtonPlus acceptChangesButton;
    private TextView acceptDescriptionTextView;

    /**
     * All four constructors end in init, so a footer built from code or from XML gets the same
     * children and listeners; the annotations mark the API levels of the three- and four-argument
     * LinearLayout constructors.
     */
    @TargetApi(21)
    public OrderFooterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @TargetApi(11)
    public OrderFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public OrderFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderFooterView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this (true) makes the layout's views children of the footer, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.order_footer_view, this, true);

        setOrientation(VERTICAL);
        decisionButtonsContainer = (ViewGroup) findViewById(R.id.decisionButtonsContainer);
        // The accept and cancel buttons are looked up inside the decision container, so the layout
        // must place them there.
        acceptButton = (Button) decisionButtonsContainer.findViewById(R.id.acceptButton);
        cancelAcceptButton = (Button) decisionButtonsContainer.findViewById(R.id.cancelAcceptButton);

        diffButtonsContainer = (ViewGroup) findViewById(R.id.diffButtonsContainer);
        termsAndConditionsTextView = (TextView) findViewById(R.id.acceptRulesTextView);
        abandonChangedOrderButton = (ButtonPlus) findViewById(R.id.abandonChangedOrderButton);
        acceptChangesButton = (ButtonPlus) findViewById(R.id.acceptChangesButton);
        acceptDescriptionTextView = (TextView) findViewById(R.id.acceptDescriptionTextView);
        signUpButton = (Button) findViewById(R.id.signUpButton);
        closeTimedOrderHint = (TextView) findViewById(R.id.closeTimedOrderHint);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each button handler hands a runnable to ContextClickHelper, with
                // OrderDetailsActivity as the expected class; the runnable casts the view's
                // context to that activity and passes the clicked view to the matching method.
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).acceptOrder(v);
                    }
                });
            }
        });

        cancelAcceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).cancelAcceptOrder(v);
                    }
                });
            }
        });

        abandonChangedOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).abandonChangedOrder(v);
                    }
                });
            }
        });

        acceptChangesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ContextClickHelper.click(context, OrderDetailsActivity.class, new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailsActivity) context).acceptChanges(v);
                    }
                });
            }
        });

        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs that the registration form was opened, then starts RegistrationActivity
                // from this view's context.
                Analytics.trackRegistrationAction(getContext(), "", Analytics.RegistrationAction.OPENED_REGISTRATION_FORM, null);
                Intent intent = new Intent(getContext(), RegistrationActivity.class);
                getContext().startActivity(intent);
            }
        });

        // Runs once at construction, so the terms row follows the locale setting of that moment
        // and refresh does not update it.
        updateRulesTextViewVisibility();
    }

    private void updateRulesTextViewVisibility() {
        // The same locale check sets the visibility and decides whether to build the text and
        // listener, so a hidden row gets neither.
        termsAndConditionsTextView.setVisibility(LocaleFactory.getInstance().shouldShowTermsAgreementInOrderFooter() ? View.VISIBLE : View.GONE);

        if (LocaleFactory.getInstance().shouldShowTermsAgreementInOrderFooter()) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            String tAndCText = getContext().getString(R.string.terms_and_cond_apply_for_order);
            spannableStringBuilder.append(tAndCText);
            // the last 20 characters of the text form the link
            int startIndex = tAndCText.length() - 20;
            int endIndex = tAndCText.length();
            // Both spans cover the same range; for a 50-character string that is indexes 30 up to
            // 50, and the resource needs at least 20 characters to keep startIndex non-negative.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsAndConditionsTextView.setText(spannableStringBuilder);
            termsAndConditionsTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts EULAActivity from whichever activity BaseActivity reports as current,
                    // passing the locale's agreement URL under URL_PARAM.
                    Intent i = new Intent(BaseActivity.getCurrentActivity(), EULAActivity.class);
                    i.putExtra("URL_PARAM", LocaleFactory.getInstance().getAgreementUrl());
                    BaseActivity.getCurrentActivity().startActivity(i);
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setOrder(Order order) {
        // Only stored; nothing is redrawn until refresh.
        this.order = order;
    }

    @Override
    public void setShowDiff(boolean showDif) {
        showDiff = showDif;
    }

    @Override
    public void refresh() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // refreshDetails runs before refreshDiff because in diff mode refreshDiff hides the
        // decision buttons that refreshDetails may just have shown.
        refreshDetails();
        refreshDiff();

        // The hint is hidden first and shown only for a signed-in user on an active order that is
        // timed and has its timer enabled.
        closeTimedOrderHint.setVisibility(View.GONE);
        if (currentUser != null) {
            if (order.getType().equals(Order.Type.ACTIVE) && order.isTimerEnabled() && order.isTimed()) {
                closeTimedOrderHint.setVisibility(View.VISIBLE);
            }
            // Sign-up is offered only when nobody is signed in.
            signUpButton.setVisibility(View.GONE);
        } else {
            signUpButton.setVisibility(View.VISIBLE);
        }

        // Recruiting orders get a different accept description string.
        if (order.isRecruiting()) {
            acceptDescriptionTextView.setText(getContext().getResources().getString(R.string.accept_description_recruiting));
        } else {
            acceptDescriptionTextView.setText(getContext().getResources().getString(R.string.accept_description));
        }
    }

    private void refreshDiff() {
        // Outside diff mode only the diff buttons are hidden; the decision container keeps
        // whatever refreshDetails set.
        if (!showDiff) {
            diffButtonsContainer.setVisibility(View.GONE);
        } else {
            decisionButtonsContainer.setVisibility(View.GONE);
            diffButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Available orders show the decision buttons only to a signed-in user. Auction orders always
     * show the accept button with the auction label and add the cancel button once a bid exists;
     * other orders show exactly one of accept or cancel, and cancel when a bid exists. Active and
     * completed orders hide the whole container, and any other type leaves visibility unchanged.
     */
    private void refreshDetails() {
        switch (order.getType()) {
            case AVAILABLE:
                decisionButtonsContainer.setVisibility(AuthorizationManager.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
                if (order.isAuction()) {
                    acceptButton.setVisibility(View.VISIBLE);
                    acceptButton.setText(R.string.auction);
                    cancelAcceptButton.setVisibility((order.getBid() != null) ? View.VISIBLE : View.GONE);
                } else {
                    acceptButton.setText(R.string.accept);
                    if (order.getBid() == null) {
                        acceptButton.setVisibility(View.VISIBLE);
                        cancelAcceptButton.setVisibility(View.GONE);
                    } else {
                        acceptButton.setVisibility(View.GONE);
                        cancelAcceptButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case ACTIVE:
                decisionButtonsContainer.setVisibility(View.GONE);
                break;
            case COMPLETED:
                decisionButtonsContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
