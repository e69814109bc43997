/*
 * Saves a registration form's field values when the activity stops and puts them back later, and
 * shows a dialog for choosing a transport type. Subclasses name the views to save and receive any
 * restored images. onStop copies text from those views into a RegistrationState and stores it,
 * unless onRegistrationSuccess has already cleared the stored state. restoreState reads the stored
 * state back and applies each value to the view with the matching id. Picked images enter the same
 * state through onImagePicked, so that method relies on state having been set by restoreState or
 * an earlier saveState.
 */
package com.zenberel.delivery.ui.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.PhoneNumberEditView;

import java.util.ArrayList;

import org.json.JSONException;

public abstract class BaseRegistrationActivity extends BaseActivity {
    private static final String TAG = BaseRegistrationActivity.class.getSimpleName();
    /**
     * Field values shared by restoreState, saveState and onImagePicked; loaded in restoreState or
     * created lazily in saveState.
     */
    private RegistrationState state;
    /**
     * Once set by onRegistrationSuccess, onStop stops saving, so the state that was just reset is
     * not written again.
     */
    private boolean registrationSuccess = false;
    /**
     * Set by restoreState; onStart reads it.
     */
    private boolean restoreCalled = false;

    @Override
    public void onStart() {
        super.onStart();

        if (!restoreCalled) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save after success keeps resetState from being undone by the next stop.
        if (!registrationSuccess) {
            saveState();
        }
    }

    /**
     * Ids of the views whose text saveState records; views that are neither EditText nor
     * PhoneNumberEditView are passed over.
     */
    protected abstract ArrayList<Integer> getStateViewsIds();

    protected void restoreState() {
        restoreCalled = true;

        // Cleared first so that a failed read leaves nothing to restore, and saveState then starts
        // a fresh state.
        state = null;

        try {
            state = RegistrationState.getState(this);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "error while reading registration state", e);
        }

        if (state != null) {
            for (RegistrationState.ViewState viewState : state.getValues()) {
                View v = findViewById(viewState.getViewId());

                if (v instanceof EditText) {
                    ((EditText) v).setText(viewState.getValue());
                }

                if (v instanceof PhoneNumberEditView) {
                    ((PhoneNumberEditView) v).setText(viewState.getValue());
                }

                // Only IMAGE entries hold file paths; the decoded bitmap is also handed to
                // onRestoreImage so the subclass gets the same picture shown on the button.
                if (v instanceof ImageButton && viewState.getViewType() == RegistrationState.ViewType.IMAGE) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(viewState.getValue());
                        ((ImageButton) v).setImageBitmap(BitmapFactory.decodeFile(viewState.getValue()));
                        onRestoreImage(viewState.getViewId(), bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "error during restoring imageView state: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Called once per restored IMAGE entry; the bitmap is null when BitmapFactory cannot decode
     * the saved file.
     */
    protected abstract void onRestoreImage(int viewId, Bitmap bitmap);

    /**
     * Reuses the existing state, so image entries from onImagePicked and restored values stay in
     * it. An empty field adds nothing, which leaves any earlier entry for that id as it was.
     */
    private void saveState() {
        if (state == null) {
            state = new RegistrationState();
        }

        for (Integer viewId : getStateViewsIds()) {
            View v = findViewById(viewId);

            // With these defaults, a view of any other type is skipped by the check below.
            String value = "";
            RegistrationState.ViewType type = null;

            if (v instanceof EditText) {
                value = ((EditText) v).getText().toString();
                type = RegistrationState.ViewType.TEXT;
            }

            if (v instanceof PhoneNumberEditView) {
                value = ((PhoneNumberEditView) v).getText().toString();
                type = RegistrationState.ViewType.TEXT;
            }

            if (!TextUtils.isEmpty(value) && type != null) {
                state.addValue(viewId, value, type);
            }
        }

        try {
            // A write failure is only logged; the activity still stops normally.
            RegistrationState.saveState(this, state);
        } catch (JSONException e) {
            Log.e(TAG, "error while saving registration state", e);
            e.printStackTrace();
        }

    }

    /**
     * A null bitmap is ignored, and an empty path from saveImage means no entry is recorded.
     */
    protected void onImagePicked(int viewId, Bitmap bitmap) {
        if (bitmap != null) {
            String path = state.saveImage(bitmap, String.valueOf(viewId));
            if (!TextUtils.isEmpty(path)) {
                state.addValue(viewId, path, RegistrationState.ViewType.IMAGE);
            }
        }
    }

    public interface TransportTypeSelectedListener {
        void transportTypeSelected(User.TransportType transportType);
    }

    /**
     * Builds one radio button per available transport type and shows them in a scrollable dialog
     * that cannot be cancelled and has no standard buttons. The first check closes the dialog and
     * reports the chosen type.
     */
    protected void showSelectTransportTypeDialog(Context context, final TransportTypeSelectedListener listener) {
        RadioGroup rg = new RadioGroup(context);
        Messenger.Message message = new Messenger.MessageBuilder().setCancelable(false).setTitle(R.string.available_transport_types).setHidesStandardButtons(true).create();
        rg.setOrientation(RadioGroup.VERTICAL);

        for (int i = 0; i < LocaleFactory.getInstance().getAvailableTransportTypes().size(); ++i) {
            User.TransportType type = (User.TransportType) LocaleFactory.getInstance().getAvailableTransportTypes().get(i);
            // The button id is the list index, so the checkedId handed to the listener maps
            // straight back: the third type gets id 2 and resolves to get(2).
            RadioButton rb = getRadioButton(context, context.getResources().getString(User.TransportType.getTextRes(type)), i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rg.addView(rb, lp);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rg);

        final DAlertDialog alertDialog = new DAlertDialog(context, message, scrollView);
        // The dialog is not cancelable and has no buttons, so this handler is the only way it
        // closes.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                alertDialog.dismiss();
                listener.transportTypeSelected((User.TransportType) LocaleFactory.getInstance().getAvailableTransportTypes().get(checkedId));
            }
        });
        alertDialog.show();
    }

    @NonNull
    private static RadioButton getRadioButton(Context context,String name, int id) {
        RadioButton rb = new RadioButton(context);
        rb.setId(id);
        rb.setText(name);
        rb.setTextSize(16);
        rb.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray));
        rb.setButtonDrawable(R.drawable.btn_check_holo_light);
        rb.setPadding(DIPConvertor.dptopx(24), DIPConvertor.dptopx(10), 0, DIPConvertor.dptopx(10));
        return rb;
    }

    protected void setShouldNavigateToTest() {
        SharedPreferences prefs = getSharedPreferences("TEST_PREFERENCES", MODE_PRIVATE);
        prefs.edit().putBoolean("SHOULD_PASS_TEST_PREF", true).commit();
    }

    /**
     * The flag is set before the reset so that the later onStop does not save the form again.
     */
    protected void onRegistrationSuccess() {
        registrationSuccess = true;
        RegistrationState.resetState(this);

        Answers.getInstance().logSignUp(new SignUpEvent());
    }
}
