package com.zenberel.delivery.ui.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Black or white, whichever reads better on the given background colour. The choice uses
     * perceived brightness (0.299 R + 0.587 G + 0.114 B): light colours get black text, dark ones
     * white. Alpha is ignored.
     */
    public static int getContrastColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
