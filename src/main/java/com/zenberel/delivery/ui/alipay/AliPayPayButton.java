/*
 * Wraps an AliPay pay button with a description text in one reusable frame. Each constructor calls
 * init after super, which inflates the layout and looks up the child views, so they exist before
 * updateWithUser or setButtonVisibility is called. A tap reads the signed-in user's AliPay payment
 * data and hands it to AliPayManager.pay together with the current activity. updateWithUser fills
 * the description from AliPayManager.
 */
package com.zenberel.delivery.ui.alipay;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.alipay.AliPayManager;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.utils.ButtonPlus;

public class AliPayPayButton extends FrameLayout {
    private ButtonPlus payButton;
    private TextView deptDescription;
    private View payContainer;

    private void init(Context context) {
        // attachToRoot true places the inflated views directly under this frame, which is what
        // lets findViewById below find them.
        LayoutInflater.from(context).inflate(R.layout.alipay_button, this, true);

        payButton = (ButtonPlus) findViewById(R.id.payButton);
        deptDescription = (TextView) findViewById(R.id.aliPayDescription);
        payContainer = findViewById(R.id.buttonsContainer);

        payButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment data comes from the user signed in at tap time, not from the user
                // last passed to updateWithUser.
                User user = AuthorizationManager.getInstance().getCurrentUser();

                String queryString = user.getAliPayPaymentData().getAliPayPaymentQueryString();
                String orderNumber = user.getAliPayPaymentData().getAliPayPaymentId();

                AliPayManager.pay(BaseActivity.getCurrentActivity(), queryString, orderNumber);
            }
        });
    }

    public AliPayPayButton(Context context) {
        super(context);
        init(context);
    }

    public AliPayPayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AliPayPayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AliPayPayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void updateWithUser(User user) {
        deptDescription.setText(AliPayManager.getAlipayDisplayMessage(getContext(), user));
    }

    public void setButtonVisibility(boolean visible) {
        // GONE removes the container from the layout entirely instead of leaving a blank space as
        // INVISIBLE would.
        payContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
