/*
 * Shows the current user's selfie and uploads a new one. A click on the button or the picture asks
 * ProfileActivity for a camera shot; ProfileActivity hands the bitmap back to onImageSelected,
 * which uploads it with a progress dialog and then redraws. The shared currentUser field ties this
 * together: onAttachedToWindow subscribes to user switches and to that user's updates,
 * onCurrentUserChanged moves the update listener to the new user, and onDetachedFromWindow
 * unsubscribes. Each of these paths ends in refresh.
 */
package com.zenberel.delivery.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.PicassoExtened;

/**
 * Selfie page of the profile: the uploaded selfie with its checkmark and a button that opens the
 * camera through ProfileActivity. The shot comes back through onImageSelected and is uploaded at
 * once.
 */
public class SelfieView extends ScrollView implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener {
    /**
     * The photo is scaled into a square box of this many dp per side, converted to pixels;
     * centerInside keeps its aspect ratio within that box.
     */
    private static final int PHOTO_SIZE_DP = 200;

    private ImageView selfieImageView;
    private ImageView selfieCheckmark;
    private Button takeSelfieButton;
    private User currentUser;
    /**
     * Created in onUploadStarted and dismissed in onUploadFailed or onUploadComplete.
     */
    private Dialog progressDialog;

    public SelfieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read here too, since the shot may arrive before this page is first attached.
        if (!isInEditMode()) {
            currentUser = AuthorizationManager.getInstance().getCurrentUser();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        selfieImageView = (ImageView) findViewById(R.id.selfieImageView);
        selfieCheckmark = (ImageView) findViewById(R.id.selfieCheckmark);
        takeSelfieButton = (Button) findViewById(R.id.takeSelfieButton);

        OnClickListener takeSelfieListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a user a click does nothing. The cast below needs this view to be
                // inflated in a ProfileActivity; any other context throws ClassCastException.
                if (currentUser == null) {
                    return;
                }
                // As for the other photos, a locked selfie shows an error instead of the camera.
                if (currentUser.isPhotoEditable(User.Photo.SELFIE)) {
                    ((ProfileActivity) getContext()).selectImage(User.Photo.SELFIE);
                } else {
                    MessageBox.show(R.string.error, R.string.profile_cannot_change, Icon.WARNING);
                }
            }
        };
        // The picture opens the camera too, through the same listener.
        takeSelfieButton.setOnClickListener(takeSelfieListener);
        selfieImageView.setOnClickListener(takeSelfieListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            AuthorizationManager manager = AuthorizationManager.getInstance();
            manager.addOnCurrentUserChangedListener(this);
            // Read again on attach, since the user may have changed while the page was detached
            // and unsubscribed.
            currentUser = manager.getCurrentUser();
            if (currentUser != null) {
                currentUser.addOnUpdateListener(this);
            }
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            // These removals undo the registrations made in onAttachedToWindow.
            // onCurrentUserChanged keeps the update listener on whichever user currentUser holds,
            // so it is removed from the right user.
            AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
            if (currentUser != null) {
                currentUser.removeOnUpdateListener(this);
            }
        }
    }

    void refresh() {
        if (currentUser == null) {
            return;
        }
        // INVISIBLE rather than GONE, so the layout does not shift when the checkmark appears.
        selfieCheckmark.setVisibility(currentUser.isPhotoUploaded(User.Photo.SELFIE) ? View.VISIBLE : View.INVISIBLE);
        String url = currentUser.getPhotoUrl(User.Photo.SELFIE);
        // A null or empty URL means no selfie on the server yet, so the local face placeholder is
        // shown and nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            selfieImageView.setImageResource(R.drawable.photo_placeholder_face);
        } else {
            PicassoExtened.with(getContext(), currentUser)
                    .load(url)
                    .resize(DIPConvertor.dptopx(PHOTO_SIZE_DP), DIPConvertor.dptopx(PHOTO_SIZE_DP))
                    .centerInside()
                    .placeholder(R.drawable.photo_placeholder_face)
                    .into(selfieImageView);
        }
    }

    /**
     * Called by ProfileActivity with the decoded camera shot.
     */
    void onImageSelected(User.Photo photo, Bitmap bitmap) {
        // With no user, the shot is dropped and nothing is uploaded.
        if (currentUser == null) {
            return;
        }
        currentUser.uploadPhoto(photo, bitmap, new User.UploadListener() {
            @Override
            public void onUploadStarted(User.Photo photo) {
                progressDialog = DProgressDialog.show(getContext(), getContext().getString(R.string.please_wait),
                        getContext().getString(R.string.profile_uploading_image));
            }

            @Override
            public void onUploadFailed(User.Photo photo, Consts.Errors error) {
                progressDialog.dismiss();
                MessageBox.show(R.string.profile_cannot_upload, Icon.WARNING);
            }

            @Override
            public void onUploadComplete(User.Photo photo, String url) {
                progressDialog.dismiss();
                MessageBox.show(R.string.profile_upload_complete, Icon.NONE);
                // Redraws so the checkmark and the new picture appear.
                refresh();
            }
        });
    }

    @Override
    public void onCurrentUserChanged(User newUser) {
        // The update listener moves from the old user to the new one. Otherwise updates from a
        // signed-out user would still reach this view, and onDetachedFromWindow would remove it
        // from the wrong user.
        if (currentUser != null) {
            currentUser.removeOnUpdateListener(this);
        }
        currentUser = newUser;
        refresh();
        if (currentUser != null) {
            currentUser.addOnUpdateListener(this);
        }
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {

    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // A finished profile update may bring a new selfie URL or a changed uploaded flag. Start
        // and failure need no redraw.
        refresh();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {

    }
}
