// Stand-in for Fotoapparat 1.x (io.fotoapparat.Fotoapparat): one configured camera. It opens the simulated CameraDevice lens its
// selector picks, with the picture size, flash and focus its selectors pick from what that lens offers, and takes plain pictures of
// the selected size (lit brighter when a flash mode other than off was selected).
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.fotoapparat.hardware.CameraDevice;
import io.fotoapparat.hardware.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;

/**
 * The lens is chosen once, in the constructor. The size, flash and focus selectors run again on
 * every call that needs them. An unavailable lens is reported through cameraErrorCallback, and
 * start then returns without starting. No camera hardware is opened, so takePicture yields a
 * generated bitmap with rotation 0 rather than a captured image.
 */
public class Fotoapparat {
    private final FotoapparatBuilder config;
    private final LensPosition lensPosition;
    private boolean started;

    Fotoapparat(FotoapparatBuilder config) {
        this.config = config;
        this.lensPosition = config.lensPositionSelector.select(CameraDevice.lensPositions());
    }

    public static FotoapparatBuilder with(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context is null.");
        }
        return new FotoapparatBuilder(context);
    }

    /** True when the device has a camera the lens selector accepts. */
    public boolean isAvailable() {
        return lensPosition != null;
    }

    public void start() {
        if (started) {
            throw new IllegalStateException("Camera is already started!");
        }
        if (!isAvailable()) {
            fail("No camera matches the selected lens position");
            return;
        }
        started = true;
        log("Camera started: lens " + lensPosition + ", photo size " + photoSize() + ", flash " + flash()
                + ", focus " + focusMode());
        config.cameraView.showPreview(lensPosition);
    }

    public void stop() {
        if (!started) {
            throw new IllegalStateException("Camera is not started!");
        }
        started = false;
        config.cameraView.hidePreview();
        log("Camera stopped");
    }

    /**
     * In this stub, focusing only writes a log line, and only while started; unlike the real
     * library, it never drives a lens.
     */
    public void autoFocus() {
        if (started) {
            log("Focusing with " + focusMode());
        }
    }

    public PhotoResult takePicture() {
        if (!started) {
            throw new IllegalStateException("Camera is not started!");
        }
        final Size size = photoSize();
        final boolean flashLit = flash() != null && flash() != Flash.OFF;
        log("Taking picture of " + size);
        return new PhotoResult(new PendingResult.Producer<BitmapPhoto>() {
            @Override
            public BitmapPhoto produce() {
                Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(flashLit ? Color.rgb(0xE0, 0xDC, 0xD0) : Color.rgb(0x80, 0x7C, 0x70));
                return new BitmapPhoto(bitmap, 0);
            }
        });
    }

    private Size photoSize() {
        Size size = config.photoSizeSelector.select(CameraDevice.photoSizes(lensPosition));
        if (size == null) {
            throw new CameraException("No picture size matches the selector");
        }
        return size;
    }

    private Flash flash() {
        return config.flashSelector.select(CameraDevice.flashModes(lensPosition));
    }

    private FocusMode focusMode() {
        return config.focusModeSelector.select(CameraDevice.focusModes(lensPosition));
    }

    private void log(String message) {
        if (config.logger != null) {
            config.logger.log(message);
        }
    }

    private void fail(String message) {
        CameraException e = new CameraException(message);
        log(message);
        if (config.cameraErrorCallback != null) {
            config.cameraErrorCallback.onError(e);
        }
    }
}
