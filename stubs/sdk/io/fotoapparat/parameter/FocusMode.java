// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.FocusMode): focus modes.
package io.fotoapparat.parameter;

public enum FocusMode {
    FIXED,
    AUTO,
    CONTINUOUS_FOCUS,
    MACRO,
    EDOF,
    INFINITY
}
