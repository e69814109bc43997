/*
 * Starts camera, video and gallery activities from either an Activity or a support Fragment, and
 * turns their results into a file handed to SelectImageListener. Every flow shares one temp file
 * from getTempFilePath. The capture intents built here write into that file, and picked media are
 * copied into it by copyMediaFileToTempFile. Callers forward their onActivityResult calls here,
 * and the result is matched against the request code used when the activity was started.
 */
package com.zenberel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zenberel.delivery.R;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.camera.CameraActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

public class SelectImageUtils {
    /**
     * Request codes run consecutively from 1000 so performOnActivityResult can tell the flows
     * apart; any other request code falls through the switch untouched.
     */
    private static final int REQUEST_TAKE_PHOTO = 1000;
    private static final int REQUEST_RECORD_VIDEO = REQUEST_TAKE_PHOTO + 1;
    private static final int REQUEST_SELECT_PHOTO = REQUEST_RECORD_VIDEO + 1;
    private static final int REQUEST_SELECT_VIDEO = REQUEST_SELECT_PHOTO + 1;
    /**
     * Public because performOnActivityResult has no case for it, so the caller handles this result
     * code itself.
     */
    public static final int REQUEST_SELECT_DEFAULT_PHOTO = REQUEST_SELECT_VIDEO + 1;

    public static File getTempFilePath(Context context) throws IllegalStateException, IOException {
        // Throws instead of returning a path when external storage is not mounted; captureVideo
        // and performOnActivityResult catch this and show an error box.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IllegalStateException("SD card is not mounted");
        } else {
            File path = Environment.getExternalStorageDirectory();
            // The same fixed file is reused for photos and videos. Each new capture or pick
            // overwrites the previous result, so a listener should consume the file before the
            // next request.
            File f = new File(path, "/Android/data/" + context.getPackageName() + "/temp.png");
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            return f;
        }
    }

    public interface SelectImageListener {
        void onImageSelected(File file);

        void onVideoSelected(File file);
    }

    public enum MediaType {
        PHOTO, VIDEO
    }

    private static void startActivityForResult(final Object obj, final Intent intent, final int requestCode) {
        // Anything that is not an Activity is cast to Fragment, so only those two types may be
        // passed as activityOrFragment.
        if (obj instanceof Activity) {
            ((Activity)obj).startActivityForResult(intent, requestCode);
        } else {
            ((Fragment)obj).startActivityForResult(intent, requestCode);
        }
    }

    private static Context getContext(final Object obj) {
        return (obj instanceof Activity) ? ((Activity)obj) : ((Fragment)obj).getActivity();
    }

    public static void takePhoto(final Object activityOrFragment) {
        takePhoto(activityOrFragment, null, null);
    }

    public static void takePhotoForUpload(@NonNull final Object activityOrFragment,
                                          @NonNull final String orderUid,
                                          @NonNull final String documentId,
                                          @NonNull final String RSAPublicKey,
                                          @Nullable final String description,
                                          @Nullable final Intent returnableData)
    {
        // Uses REQUEST_TAKE_PHOTO as well, so its result arrives in the same branch as takePhoto.
        CameraActivity.startCameraActivityForUploadResult(activityOrFragment, REQUEST_TAKE_PHOTO, orderUid, documentId,
                RSAPublicKey, description, returnableData);
    }

    public static void takePhoto(final Object activityOrFragment, String description, @Nullable Intent returnableData) {

        CameraActivity.startCameraActivityForResult(activityOrFragment, REQUEST_TAKE_PHOTO, description, returnableData);
    }

    public static void takePhotoDefaultCamera(Context context) {
        try {
            Log.d("Starting default device camera");
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The context goes through the Activity-or-Fragment dispatch, so it must be an
            // Activity here.
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath(getContext(context))));

            // If no app can handle the capture intent, nothing is started and no message is shown.
            if (i.resolveActivity(context.getPackageManager()) != null) {
                startActivityForResult(context, i, REQUEST_SELECT_DEFAULT_PHOTO);
            }

        } catch (IOException ex) {
            ex.printStackTrace();

            MessageBox.show(R.string.error, R.string.photo_cannot_use_camera, Icon.WARNING);
        }
    }

    public static void captureVideo(Object activityOrFragment) {
        try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath(getContext(activityOrFragment))));
            startActivityForResult(activityOrFragment, i, REQUEST_RECORD_VIDEO);
        } catch (Exception ex) {
            MessageBox.show(R.string.error, R.string.photo_cannot_use_camera, Icon.WARNING);
        }
    }

    public static void pickMediaFromGallery(Object activityOrFragment, EnumSet<MediaType> selectTypes) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);

            // PHOTO wins when both types are requested. Any set without PHOTO, even an empty one,
            // opens a video picker.
            if (selectTypes.contains(MediaType.PHOTO)) {
                i.setType("image/*");
                startActivityForResult(activityOrFragment, i, REQUEST_SELECT_PHOTO);
            } else {
                i.setType("video/*");
                startActivityForResult(activityOrFragment, i, REQUEST_SELECT_VIDEO);
            }

        } catch (Exception ex) {
            MessageBox.show(R.string.error, R.string.photo_cannot_use_gallery, Icon.WARNING);
        }

    }

    public static void copyMediaFileToTempFile(Context context, Uri uriToMedia) throws IllegalStateException, IOException {

        InputStream istream = null;
        OutputStream ostream = null;

        try {
            int readBytes;
            byte[] buffer = new byte[8192];

            istream = context.getContentResolver().openInputStream(uriToMedia);
            ostream = new BufferedOutputStream(new FileOutputStream(getTempFilePath(context)), 8192);
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((readBytes = istream.read(buffer)) > 0) {
                ostream.write(buffer, 0, readBytes);
            }
        } finally {
            if (null != istream) istream.close();
            if (null != ostream) ostream.close();
        }

    }


    public static void onActivityResult(final Fragment fragment, SelectImageListener listener, boolean crop, int requestCode,
                                        int resultCode, Intent data) {
        performOnActivityResult(fragment, listener, crop, requestCode, resultCode, data);
    }

    public static void onActivityResult(final Activity activity, SelectImageListener listener, boolean crop, int requestCode,
                                        int resultCode, Intent data) {
        performOnActivityResult(activity, listener, crop, requestCode, resultCode, data);
    }

    public static final String EXTRA_RETURNABLE_DATA = "returnable_data";

    private static void performOnActivityResult(final Object obj, SelectImageListener listener, boolean crop, int requestCode,
                                                int resultCode, Intent data) {
        // Cancelled or failed activities are ignored, so the listener is called only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case REQUEST_TAKE_PHOTO:
                        if (listener != null) listener.onImageSelected(getTempFilePath(getContext(obj)));
                        break;
                    case REQUEST_SELECT_PHOTO:
                        // A null data Intent throws here, and the catch below turns that into the
                        // error box.
                        Uri fileUri = data.getData();
                        copyMediaFileToTempFile(getContext(obj), fileUri);
                        if (listener != null) listener.onImageSelected(getTempFilePath(getContext(obj)));
                        break;
                    case REQUEST_RECORD_VIDEO:
                    // Both video cases hand the listener the temp file. A picked video is first
                    // copied into it from the intent.
                    case REQUEST_SELECT_VIDEO:
                        if (requestCode == REQUEST_SELECT_VIDEO) copyMediaFileToTempFile(getContext(obj), data.getData());
                        if (listener != null) listener.onVideoSelected(getTempFilePath(getContext(obj)));
                        break;
                }
            } catch (Exception ex) {
                // Every failure, gallery ones included, shows the camera error message.
                ex.printStackTrace();
                MessageBox.show(R.string.error, R.string.photo_cannot_use_camera, Icon.WARNING);
            }
        }
    }

}
