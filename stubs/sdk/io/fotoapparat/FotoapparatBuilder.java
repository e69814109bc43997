// Stand-in for Fotoapparat 1.x (io.fotoapparat.FotoapparatBuilder): collects the camera settings and builds a Fotoapparat.
package io.fotoapparat;

import android.content.Context;

import java.util.Collection;

import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.FlashSelectors;
import io.fotoapparat.parameter.selector.FocusModeSelectors;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.parameter.selector.SizeSelectors;
import io.fotoapparat.view.CameraView;

/**
 * Chained setters fill package-visible fields that Fotoapparat's constructor reads from the
 * builder itself; unset settings keep the defaults of back lens, biggest photo size, flash off,
 * fixed focus and centre-crop preview, and build() throws IllegalStateException unless into()
 * supplied a CameraView.
 */
public class FotoapparatBuilder {
    final Context context;
    CameraView cameraView;
    ScaleType scaleType = ScaleType.CENTER_CROP;
    SelectorFunction<Collection<Size>, Size> photoSizeSelector = SizeSelectors.biggestSize();
    SelectorFunction<Collection<LensPosition>, LensPosition> lensPositionSelector =
            LensPositionSelectors.lensPosition(LensPosition.BACK);
    SelectorFunction<Collection<Flash>, Flash> flashSelector = FlashSelectors.off();
    SelectorFunction<Collection<FocusMode>, FocusMode> focusModeSelector = FocusModeSelectors.fixed();
    Logger logger;
    CameraErrorCallback cameraErrorCallback;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView cameraView) {
        this.cameraView = cameraView;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder photoSize(SelectorFunction<Collection<Size>, Size> selector) {
        this.photoSizeSelector = selector;
        return this;
    }

    public FotoapparatBuilder lensPosition(SelectorFunction<Collection<LensPosition>, LensPosition> selector) {
        this.lensPositionSelector = selector;
        return this;
    }

    public FotoapparatBuilder flash(SelectorFunction<Collection<Flash>, Flash> selector) {
        this.flashSelector = selector;
        return this;
    }

    public FotoapparatBuilder focusMode(SelectorFunction<Collection<FocusMode>, FocusMode> selector) {
        this.focusModeSelector = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorCallback callback) {
        this.cameraErrorCallback = callback;
        return this;
    }

    public Fotoapparat build() {
        if (cameraView == null) {
            throw new IllegalStateException("CameraView is mandatory.");
        }
        return new Fotoapparat(this);
    }
}
