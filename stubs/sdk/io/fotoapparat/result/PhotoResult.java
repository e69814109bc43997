// Stand-in for Fotoapparat 1.x (io.fotoapparat.result.PhotoResult): a picture being taken.
package io.fotoapparat.result;

import io.fotoapparat.photo.BitmapPhoto;

public class PhotoResult {
    private final PendingResult.Producer<BitmapPhoto> producer;

    public PhotoResult(PendingResult.Producer<BitmapPhoto> producer) {
        this.producer = producer;
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        return new PendingResult<>(producer);
    }
}
