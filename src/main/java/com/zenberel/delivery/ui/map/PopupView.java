/*
 * Card for one address that shows its name, phone and contact person, with call and directions
 * buttons. Its child views are found in onFinishInflate, so it has to be inflated from a layout
 * before setAddress or setShowsPhone is called. The directions button passes the stored address id
 * to the listener, and onMeasure caps the width at 240dp.
 */
package com.zenberel.delivery.ui.map;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.DIPConvertor;

public class PopupView extends LinearLayout {

    private TextView addressView;
    private TextView phoneView;
    private TextView personNameView;

    private String addressId;
    private ImageButton callButton;
    private ImageButton routeButton;
    private OnRouteRequestListener onRouteRequestListener;

    public PopupView(Context context) {
        super(context);
    }

    public PopupView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        addressView = (TextView) findViewById(R.id.addressView);
        phoneView = (TextView) findViewById(R.id.phoneView);
        personNameView = (TextView) findViewById(R.id.personNameView);
        callButton = (ImageButton) findViewById(R.id.callButton);
        routeButton = (ImageButton) findViewById(R.id.directionsButton);

        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials the decorated number shown on screen; if the call helper returns false, a
                // no-phone warning appears.
                if(!LocaleFactory.getInstance().getPhoneUtils().call(getContext(),phoneView.getText()))
                    MessageBox.show(R.string.no_phone, Icon.WARNING);
            }
        });

        routeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the directions button does nothing.
                if (onRouteRequestListener != null) {
                    onRouteRequestListener.onRouteRequest(addressId);
                }
            }
        });

    }

    public void setAddress(Address address) {
        if (address != null) {
            addressId = address.getId();
        }
        // The popup background is set here rather than by the layout.
        setBackgroundResource(R.drawable.map_popup);
        addressView.setText(address.getName());
        phoneView.setText(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(address.getPhone()));

        // An empty person name hides its row; nothing in this class makes it visible again.
        if (!TextUtils.isEmpty(address.getPerson())) {
            personNameView.setText(address.getPerson());
        }
        else {
            personNameView.setVisibility(GONE);
        }
    }

    /**
     * A false showsPhone hides both the number and the call button.
     */
    public void setShowsPhone(boolean showsPhone, Address address) {
        int vis = showsPhone ? LinearLayout.VISIBLE : LinearLayout.GONE;
        phoneView.setVisibility(vis);

        if (!TextUtils.isEmpty(address.getPerson())) {
            personNameView.setText(address.getPerson());
        }
        else {
            personNameView.setVisibility(GONE);
        }

        callButton.setVisibility(vis);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        // Only the size is capped and the mode is kept, e.g. EXACTLY at 400dp becomes EXACTLY at
        // 240dp.
        if (specSizeW > DIPConvertor.dptopx(240)) {
            specSizeW = DIPConvertor.dptopx(240);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(specSizeW, specModeW), MeasureSpec.makeMeasureSpec(specSizeH, specModeH));
    }

    public void setOnRouteRequestListener(OnRouteRequestListener onRouteRequestListener) {
        this.onRouteRequestListener = onRouteRequestListener;
    }
}
