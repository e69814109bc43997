// Part of the Fotoapparat 1.x stand-in (no counterpart in the library): the camera device it simulates, a back camera with flash and
// focus modes and a front camera with neither, each with the picture sizes it can take.
package io.fotoapparat.hardware;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Size;

public final class CameraDevice {
    private CameraDevice() {
    }

    public static Collection<LensPosition> lensPositions() {
        return Arrays.asList(LensPosition.BACK, LensPosition.FRONT);
    }

    public static Collection<Size> photoSizes(LensPosition lens) {
        if (lens == LensPosition.BACK) {
            return Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1600, 1200),
                    new Size(1920, 1080), new Size(3264, 2448));
        }
        return Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));
    }

    public static Collection<Flash> flashModes(LensPosition lens) {
        if (lens == LensPosition.BACK) {
            return Arrays.asList(Flash.OFF, Flash.ON, Flash.AUTO, Flash.AUTO_RED_EYE, Flash.TORCH);
        }
        return Collections.singletonList(Flash.OFF);
    }

    public static Collection<FocusMode> focusModes(LensPosition lens) {
        if (lens == LensPosition.BACK) {
            return Arrays.asList(FocusMode.FIXED, FocusMode.AUTO, FocusMode.CONTINUOUS_FOCUS,
                    FocusMode.INFINITY, FocusMode.EDOF, FocusMode.MACRO);
        }
        return Collections.singletonList(FocusMode.FIXED);
    }
}
