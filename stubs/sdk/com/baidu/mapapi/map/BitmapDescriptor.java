// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map.BitmapDescriptor): an image for a marker, here an app drawable resource.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public final class BitmapDescriptor {
    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Draws the resource once into a bitmap; null when the resource cannot be drawn. */
    Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            if (drawable == null) {
                return null;
            }
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
