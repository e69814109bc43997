package com.zenberel.delivery.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;

/**
 * Popup list of the courier's availability statuses, opened from ActivityBar's status button. It
 * must be inflated from R.layout.status_picker, which holds one row per status (availableView,
 * occupiedView). Tapping a row closes the popup and reports that status.
 */
public class StatusPicker extends LinearLayout implements View.OnClickListener {

    public interface OnStatusSelectedListener {
        void onStatusSelected(User.Status status);
    }

    private View availableView;
    private View occupiedView;
    private PopupWindow popupWindow;
    private OnStatusSelectedListener onStatusSelectedListener;

    public StatusPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        availableView = findViewById(R.id.availableView);
        occupiedView = findViewById(R.id.occupiedView);

        availableView.setOnClickListener(this);
        occupiedView.setOnClickListener(this);
    }

    public void setOnStatusSelectedListener(OnStatusSelectedListener listener) {
        this.onStatusSelectedListener = listener;
    }

    /**
     * Opens the popup under anchor. The row of the current user's status is shown selected.
     */
    public void showFromView(View anchor) {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        User.Status current = currentUser == null ? null : currentUser.getStatus();
        availableView.setSelected(current == User.Status.AVAILABLE);
        occupiedView.setSelected(current == User.Status.OCCUPIED);

        popupWindow = new PopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // A background is needed for outside touches and Back to close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onClick(View v) {
        User.Status status = v == availableView ? User.Status.AVAILABLE : User.Status.OCCUPIED;
        dismiss();
        if (onStatusSelectedListener != null) {
            onStatusSelectedListener.onStatusSelected(status);
        }
    }
}
