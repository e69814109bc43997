package com.zenberel.delivery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.authorization.NotAuthorizedActivity;
import com.zenberel.delivery.ui.messages.MessagesActivity;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

public class ActivityBar extends LinearLayout implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener {

    private static final int ACTION_BAR_SIZE = 48;
    private FrameLayout customBackButtonContainer;
    private LinearLayout iconContainer;
    private ImageView backArrow;
    private TextView titleView;
    private ImageButton profileButton;
    private ImageButton doneButton;

    private boolean shouldShowStatusButton = true;
    private boolean shouldShowMessagesButton = true;

    private FrameLayout messagesContainer;
    private ImageButton messagesButton;
    private TextView newMessagesCount;
    private ImageButton newMessageButton;
    private ImageButton refreshButton;
    private ProgressBar refreshIndicator;
    private FrameLayout refreshContainer;

    private FrameLayout statusContainer;
    private ImageButton statusButton;
    private ProgressBar statusIndicator;

    private User currentUser;
    private CacheManager cache;

    public ActivityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.grass));
        setWeightSum(1f);
        setMinimumHeight((int) context.getResources().getDimension(R.dimen.action_bar_size_min));
        setOrientation(HORIZONTAL);

        if (!isInEditMode()) {

            final Activity activity = (Activity) context;

            customBackButtonContainer = new FrameLayout(context);
            LinearLayout.LayoutParams paramsBack = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            customBackButtonContainer.setVisibility(GONE);
            addView(customBackButtonContainer, paramsBack);

            iconContainer = new LinearLayout(context);
            iconContainer.setOrientation(LinearLayout.HORIZONTAL);
            iconContainer.setBackgroundResource(R.drawable.white_selector);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(iconContainer, params);

            backArrow = new ImageView(context);
            backArrow.setScaleType(ImageView.ScaleType.CENTER);
            backArrow.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(10), 0);
            backArrow.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            LinearLayout.LayoutParams backArrowParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            iconContainer.addView(backArrow, backArrowParams);


            titleView = new TextView(context);
            titleView.setTextAppearance(context, R.style.ActivityBarText);
            titleView.setText(activity.getTitle());
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            titleParams.weight = 1f;
            titleParams.leftMargin = DIPConvertor.dptopx(16);
            titleParams.rightMargin = DIPConvertor.dptopx(16);
            addView(titleView, titleParams);

            profileButton = new ImageButton(context);
            profileButton.setImageResource(R.drawable.ic_account_circle_white_36dp);
            profileButton.setBackgroundResource(R.drawable.white_selector);
            profileButton.setId(R.id.profileButton);
            LinearLayout.LayoutParams profileButtonParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(profileButton, profileButtonParams);

            doneButton = new ImageButton(context);
            doneButton.setImageResource(R.drawable.ic_check);
            doneButton.setVisibility(GONE);
            LinearLayout.LayoutParams doneButtonParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(doneButton, doneButtonParams);

            messagesContainer = new FrameLayout(context);
            messagesContainer.setBackgroundResource(R.drawable.white_selector);
            LinearLayout.LayoutParams messagesContainerParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(messagesContainer, messagesContainerParams);

            messagesButton = new ImageButton(context);
            messagesButton.setImageResource(R.drawable.ic_mail_white_24dp);
            messagesButton.setId(R.id.messagesButton);
            messagesButton.setBackgroundDrawable(null);
            messagesButton.setClickable(false);
            messagesButton.setFocusable(false);
            FrameLayout.LayoutParams messagesButtonParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            messagesContainer.addView(messagesButton, messagesButtonParams);

            newMessagesCount = new TextView(context);
            newMessagesCount.setBackgroundResource(R.drawable.notify);
            newMessagesCount.setTextColor(Color.WHITE);
            newMessagesCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            newMessagesCount.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams newMessagesCountParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newMessagesCountParams.gravity = Gravity.RIGHT | Gravity.TOP;
            newMessagesCountParams.rightMargin = DIPConvertor.dptopx(2);
            newMessagesCountParams.topMargin = DIPConvertor.dptopx(2);
            messagesContainer.addView(newMessagesCount, newMessagesCountParams);

            newMessageButton = new ImageButton(context);
            newMessageButton.setImageResource(R.drawable.ic_rate_review_white_24dp);
            newMessageButton.setId(R.id.newMessageButton);
            newMessageButton.setBackgroundResource(R.drawable.white_selector);
            LinearLayout.LayoutParams newMessageButtonParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(newMessageButton, newMessageButtonParams);

            refreshContainer = new FrameLayout(context);
            LinearLayout.LayoutParams refreshContainerParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(refreshContainer, refreshContainerParams);

            refreshButton = new ImageButton(context);
            refreshButton.setImageResource(R.drawable.ic_sync_white_24dp);
            refreshButton.setBackgroundResource(R.drawable.white_selector);
            refreshContainer.addView(refreshButton, DIPConvertor.dptopx(ACTION_BAR_SIZE),
                    ViewGroup.LayoutParams.MATCH_PARENT);

            refreshIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            refreshIndicator.setVisibility(INVISIBLE);
            refreshIndicator.getIndeterminateDrawable()
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            FrameLayout.LayoutParams refreshIndicatorParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER);
            refreshContainer.addView(refreshIndicator, refreshIndicatorParams);


            statusContainer = new FrameLayout(context);
            LinearLayout.LayoutParams statusContainerParams =
                    new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                            ViewGroup.LayoutParams.MATCH_PARENT);
            addView(statusContainer, statusContainerParams);

            statusButton = new ImageButton(context);
            statusButton.setImageResource(R.drawable.availability_off);
            statusButton.setBackgroundResource(R.drawable.white_selector);
            statusButton.setId(R.id.statusButton);
            statusContainer.addView(statusButton, DIPConvertor.dptopx(ACTION_BAR_SIZE),
                    ViewGroup.LayoutParams.MATCH_PARENT);

            statusIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            statusIndicator.setVisibility(INVISIBLE);
            FrameLayout.LayoutParams statusIndicatorParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER);
            statusContainer.addView(statusIndicator, statusIndicatorParams);

            iconContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            profileButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (AuthorizationManager.getInstance().getCurrentUser() == null) {
                        Intent intent = new Intent(activity, NotAuthorizedActivity.class);
                        activity.startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });


            messagesContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MessagesActivity.class);
                    activity.startActivity(intent);
                }
            });

            statusButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatusPicker picker = (StatusPicker) LayoutInflater.from(getContext())
                            .inflate(R.layout.status_picker, null);
                    picker.setOnStatusSelectedListener(new StatusPicker.OnStatusSelectedListener() {
                        @Override
                        public void onStatusSelected(final User.Status status) {
                            // send request to server
                            User currentUser = AuthorizationManager.getInstance().getCurrentUser();
                            if (currentUser != null &&
                                    status != currentUser.getStatus()) {
                                new SetStatusTask().execute(status);
                            }
                        }
                    });
                    picker.showFromView(statusButton);
                }
            });

            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ActivityBar);
            final int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                final int attr = typedArray.getIndex(i);
                switch (attr) {
                    case 0:
                        if (typedArray.getBoolean(attr, false)) {
                            hideBackButton();
                        }
                        break;
                    case 1:
                        // bit flags selecting which buttons are shown
                        int buttons = typedArray.getInt(attr, 0);
                        if ((buttons & 1) == 0) {
                            profileButton.setVisibility(GONE);
                        }
                        if ((buttons & 2) == 0) {
                            shouldShowMessagesButton = false;
                            messagesContainer.setVisibility(View.GONE);
                        }
                        if ((buttons & 4) == 0) {
                            shouldShowStatusButton = false;
                            statusContainer.setVisibility(View.GONE);
                        }
                        if ((buttons & 8) == 0) {
                            refreshContainer.setVisibility(View.GONE);
                        }
                        if ((buttons & 16) == 0) {
                            newMessageButton.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        Log.d("Unknown attribute for " + this.getClass().toString() + ": " + attr);
                        break;
                }
            }
            typedArray.recycle();

            ViewCompat.setElevation(this,
                    getContext().getResources().getDimension(R.dimen.toolbar_elevation));
        }


    }

    public void hideBackButton() {
        iconContainer.setClickable(false);
        iconContainer.setFocusable(false);
        iconContainer.setFocusableInTouchMode(false);
        iconContainer.setVisibility(View.GONE);
    }

    public void hideLogo() {
        iconContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);
            currentUser = AuthorizationManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                currentUser.addOnUpdateListener(this);
                cache = currentUser.getCache();
                cache.getInboxMessages().addOnUpdateListener(this);

                if (shouldShowMessagesButton) {
                    if (cache.getInboxMessages().needsUpdate()) {
                        cache.getInboxMessages().update();
                    }
                }
            }
            refresh();
        }
    }

    public void setCustomBackButtonVisibility(boolean visible) {
        customBackButtonContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDoneButtonVisibility(boolean visible) {
        doneButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDoneButtonClickListener(View.OnClickListener onClickListener) {
        doneButton.setOnClickListener(onClickListener);
    }

    public void setCustomBackButton(View view){
        customBackButtonContainer.removeAllViews();
        customBackButtonContainer.addView(view);
    }

    void refresh() {
        refreshNewMessagesCount();
        refreshButtonsVisibility();
        refreshStatus();
        refreshWarning();
    }

    private void refreshWarning() {
        if (currentUser != null) {
            if (currentUser.isReminderActive()) {
                profileButton.setImageResource(R.drawable.profile_icon_warn);
            } else {
                profileButton.setImageResource(R.drawable.ic_account_circle_white_24dp);
            }
        } else {
            profileButton.setImageResource(R.drawable.ic_account_circle_white_24dp);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
            if (cache != null) {
                currentUser.removeOnUpdateListener(this);
                cache.getInboxMessages().removeOnUpdateListener(this);
                cache = null;
            }
        }
    }

    public ImageButton addButton(int imageRes, OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(imageRes);
        button.setBackgroundResource(R.drawable.white_selector);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(DIPConvertor.dptopx(ACTION_BAR_SIZE),
                        ViewGroup.LayoutParams.MATCH_PARENT);
        addView(button, params);
        return button;
    }

    public void setNewMessageButtonVisibility(boolean visible) {
        if (visible) {
            newMessageButton.setVisibility(VISIBLE);
        } else {
            newMessageButton.setVisibility(GONE);
        }
    }

    private void refreshButtonsVisibility() {
        if (shouldShowStatusButton) {
            if (currentUser == null) {
                statusContainer.setVisibility(View.GONE);
            } else {
                statusContainer.setVisibility(View.VISIBLE);
            }
        } else {
            statusContainer.setVisibility(View.GONE);

        }

        if (shouldShowMessagesButton) {
            if (currentUser == null) {
                messagesContainer.setVisibility(View.GONE);
            }else{
                messagesContainer.setVisibility(View.VISIBLE);
            }
        } else {
            messagesContainer.setVisibility(View.GONE);
        }
        requestLayout();
    }

    private void refreshStatus() {
        if (currentUser != null) {
            statusButton.setImageResource(currentUser.getStatus() == User.Status.AVAILABLE ?
                    R.drawable.availability_on :
                    R.drawable.availability_off);
        }
    }

    private void refreshNewMessagesCount() {
        if (cache != null) {
            int count = cache.getInboxMessages().getUnreadCount();
            if (count == 0) {
                newMessagesCount.setVisibility(GONE);
            } else {
                newMessagesCount.setVisibility(VISIBLE);
                newMessagesCount.setText(Integer.toString(count));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specSizeH < DIPConvertor.dptopx(ACTION_BAR_SIZE)) {
            specSizeH = DIPConvertor.dptopx(ACTION_BAR_SIZE);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(specSizeW, specModeW),
                MeasureSpec.makeMeasureSpec(specSizeH, specModeH));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void hideRefreshButton() {
        refreshContainer.setVisibility(View.GONE);
    }

    public void showRefreshButton() {
        refreshContainer.setVisibility(View.VISIBLE);
    }

    public void setOnRefreshClickedListener(OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    public void setOnNewMessageClickedListener(OnClickListener listener) {
        newMessageButton.setOnClickListener(listener);
    }

    @Override
    public void onCurrentUserChanged(User newUser) {
        if (cache != null) {
            currentUser.removeOnUpdateListener(this);
            cache.getInboxMessages().removeOnUpdateListener(this);
            cache = null;
        }
        currentUser = newUser;
        if (currentUser != null) {
            currentUser.addOnUpdateListener(this);
            cache = currentUser.getCache();
            cache.getInboxMessages().addOnUpdateListener(this);
        }
        refresh();
    }

    public void setRefreshInProgress(boolean refreshInProgress) {
        if (refreshInProgress) {
            refreshButton.setVisibility(INVISIBLE);
            refreshIndicator.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(VISIBLE);
            refreshIndicator.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {}

    @Override
    public void onUpdateComplete(Updatable updatable) {
        refresh();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {}

    private class SetStatusTask extends AsyncTask<User.Status, Void, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusButton.setVisibility(INVISIBLE);
            statusIndicator.setVisibility(VISIBLE);
        }

        @Override
        protected Response doInBackground(User.Status... params) {
            User.Status status = params[0];
            return Server.sendRequest(Consts.Methods.SET_STATUS, true,
                "status", Integer.toString(status.code));
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            statusButton.setVisibility(VISIBLE);
            statusIndicator.setVisibility(INVISIBLE);
            if (currentUser == null) {
                return;
            }
            try {
                currentUser.setStatus(
                        User.Status.fromStr(ParseUtils.objToStr(result.getJsonObject().get("status"))));
                refreshStatus();
            } catch (Exception e) {
                MessageBox.show(R.string.status_error, Icon.WARNING);
            }
        }
    }
}
