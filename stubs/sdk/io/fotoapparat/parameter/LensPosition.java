// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.LensPosition): which way a camera faces.
package io.fotoapparat.parameter;

public enum LensPosition {
    FRONT,
    BACK,
    EXTERNAL
}
