/*
 * Dialog content that asks for the current user's two recommenders. The constructor inflates two
 * RecommenderView editors and fills them from the user. showSelectRecommenderDialog wraps a new
 * instance in a DAlertDialog and gives it that dialog, so its own buttons can close it. send
 * checks both editors with isValidRecommender, turns them into changed fields in slots 0 and 1,
 * and calls changeProfile behind a progress dialog. The prompt closes only on success.
 */
package com.zenberel.delivery.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Recommender;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Prompt for the two recommenders, shown from the orders screen. Both are validated and sent
 * together with CHANGE_PROFILE, as the profile page does.
 */
public class RecommenderSelectView extends LinearLayout {
    private RecommenderView recommender1View;
    private RecommenderView recommender2View;
    private Button sendButton;
    private Button skipButton;
    private Dialog dialog;

    public RecommenderSelectView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.recommender_select_view, this);

        recommender1View = (RecommenderView) findViewById(R.id.recommender1View);
        recommender2View = (RecommenderView) findViewById(R.id.recommender2View);
        sendButton = (Button) findViewById(R.id.sendRecommendersButton);
        skipButton = (Button) findViewById(R.id.skipRecommendersButton);

        // Whatever the user already has is shown for completion.
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // Without a signed-in user the editors stay empty and editable, since RecommenderView
        // starts with editing enabled.
        if (user != null) {
            recommender1View.setRecommender(user.getRecommender1());
            recommender2View.setRecommender(user.getRecommender2());
            // As on the profile page, a read-only recommender cannot be edited.
            recommender1View.setEditingEnabled(!recommender1View.getRecommender().isReadonly());
            recommender2View.setEditingEnabled(!recommender2View.getRecommender().isReadonly());
        }

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip closes without saving; whatever was typed is dropped.
                dismiss();
            }
        });
    }

    public static void showSelectRecommenderDialog(Context context) {
        RecommenderSelectView view = new RecommenderSelectView(context);
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.recommenders_select_title);
        // The view brings its own send and skip buttons, so the dialog stays open while the
        // input is invalid.
        builder.setHidesStandardButtons(true);
        builder.setCancelable(true);
        DAlertDialog alertDialog = new DAlertDialog(context, builder.create(), view);
        // The dialog is assigned after it is built; until then dismiss does nothing.
        view.dialog = alertDialog;
        alertDialog.show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Name, phone valid for the locale and a type are required, as on the profile page.
     */
    static boolean isValidRecommender(Recommender recommender) {
        // The checks stop at the first failure, so the locale's phone validation runs only for a
        // non-empty phone. The call date is not required.
        return !TextUtils.isEmpty(recommender.getName())
                && !TextUtils.isEmpty(recommender.getPhone())
                && LocaleFactory.getInstance().getPhoneUtils().isValidNumber(recommender.getPhone())
                && recommender.getType() != null;
    }

    private void send() {
        final User user = AuthorizationManager.getInstance().getCurrentUser();
        // If the user signed out while the prompt was open there is nothing to send, so the prompt
        // just closes.
        if (user == null) {
            dismiss();
            return;
        }
        Recommender recommender1 = recommender1View.getRecommender();
        // The first invalid recommender stops the send, with its number, 1 or 2, put into the
        // message. The dialog stays open for correction, and the second is checked only once the
        // first passes.
        if (!isValidRecommender(recommender1)) {
            MessageBox.show(R.string.error, String.format(Locale.US, getContext().getString(R.string.profile_invalid_recommender), 1));
            return;
        }
        Recommender recommender2 = recommender2View.getRecommender();
        if (!isValidRecommender(recommender2)) {
            MessageBox.show(R.string.error, String.format(Locale.US, getContext().getString(R.string.profile_invalid_recommender), 2));
            return;
        }

        ArrayList<User.ChangedFieldInfo> changedFields = new ArrayList<User.ChangedFieldInfo>();
        // Slots are zero-based: recommender 1 goes as slot 0 and recommender 2 as slot 1.
        changedFields.addAll(DUtils.recommenderToChangedFields(0, recommender1));
        changedFields.addAll(DUtils.recommenderToChangedFields(1, recommender2));

        final Dialog progressDialog = DProgressDialog.show(getContext(), null, getContext().getString(R.string.please_wait));
        // A failure closes only the progress dialog, so the user can press send again. Success
        // closes the progress dialog, then the prompt, then shows the confirmation.
        user.changeProfile(changedFields, new User.OnChangeProfileListener() {
            @Override
            public void onProfileChangeFailed(Consts.Errors error) {
                progressDialog.dismiss();
                MessageBox.show(R.string.profile_cannot_change, Icon.WARNING);
            }

            @Override
            public void onProfileChanged() {
                progressDialog.dismiss();
                dismiss();
                MessageBox.show(R.string.profile_change_complete, Icon.NONE);
            }
        });
    }
}
