// Stand-in for Fotoapparat 1.x (io.fotoapparat.view.CameraView): the view the preview is shown in. The simulated camera has no
// image stream, so a running preview is a plain surface tinted by the lens in use, and a stopped one is black.
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.fotoapparat.parameter.LensPosition;

public class CameraView extends FrameLayout {
    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void showPreview(LensPosition lens) {
        setBackgroundColor(lens == LensPosition.FRONT ? 0xFF3A3F4B : 0xFF4B463A);
    }

    public void hidePreview() {
        setBackgroundColor(Color.BLACK);
    }
}
