// Stand-in for Fotoapparat 1.x (io.fotoapparat.photo.BitmapPhoto): a taken picture and how far it is rotated from upright.
package io.fotoapparat.photo;

import android.graphics.Bitmap;

public class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
