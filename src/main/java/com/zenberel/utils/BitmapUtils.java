package com.zenberel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.zenberel.delivery.model.server.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapUtils {
    /** Side of the square preview made by thumbFromFile. */
    private static final int THUMB_SIZE_DP = 100;

    /**
     * The picture as JPEG, encoded exactly as image uploads are (Request.BitmapPartDescription:
     * quality 80).
     */
    public static byte[] bitmapToData(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            new Request.BitmapPartDescription("image", bitmap).toContentBody().writeTo(output);
        } catch (IOException e) {
            // writing into memory does not fail
            throw new IllegalStateException(e);
        }
        return output.toByteArray();
    }

    /**
     * Decodes the whole image. A missing file, or one that holds no image, throws
     * FileNotFoundException.
     */
    public static Bitmap decodeImageFile(File file) throws FileNotFoundException {
        FileInputStream stream = new FileInputStream(file);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("Cannot close " + file, e);
            }
        }
        if (bitmap == null) {
            throw new FileNotFoundException("Not an image: " + file);
        }
        return bitmap;
    }

    /**
     * A square preview of the image, cropped from its centre.
     */
    public static Bitmap thumbFromFile(File file) throws FileNotFoundException {
        int size = DIPConvertor.dptopx(THUMB_SIZE_DP);
        Bitmap bitmap = decodeSampled(file, size);
        if (bitmap == null) {
            throw new FileNotFoundException("Not an image: " + file);
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, size, size);
        if (thumb != bitmap) {
            bitmap.recycle();
        }
        return thumb;
    }

    /**
     * Decodes the image scaled down by a power of two so that its shorter side stays at least
     * minSide pixels (or the original size when it is smaller). Null when the file holds no image.
     */
    static Bitmap decodeSampled(File file, int minSide) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (shorter / (sampleSize * 2) >= minSide) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
