package com.zenberel.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Photo helpers around the shared temp file of SelectImageUtils: the camera screen and gallery
 * copies write there, and the result is decoded from there.
 */
public class CameraUtils {
    /** Photos are decoded down to about this size on the shorter side to keep memory use low. */
    private static final int PHOTO_MIN_SIDE_PX = 1200;

    /**
     * The shared temp file (the same file as SelectImageUtils.getTempFilePath).
     */
    public static File getTempFilePath(Context context) throws IllegalStateException, IOException {
        return SelectImageUtils.getTempFilePath(context);
    }

    /**
     * A gallery picker for images, as SelectImageUtils.pickMediaFromGallery starts it. The result
     * comes back as a content URI in the result intent's data (several as ClipData when multiple
     * selection is allowed).
     */
    public static Intent getPickFromGalleryIntent(Context context, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    /**
     * Decodes a photo, scaled down for display and upload, and turned upright according to its
     * EXIF orientation. Null when the file holds no image.
     */
    public static Bitmap decodePhotoFile(File file) throws IOException {
        Bitmap bitmap = BitmapUtils.decodeSampled(file, PHOTO_MIN_SIDE_PX);
        if (bitmap == null) {
            return null;
        }

        int degrees;
        ExifInterface exif = new ExifInterface(file.getPath());
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return degrees == 0 ? bitmap : ImageUtils.rotate(bitmap, degrees);
    }
}
