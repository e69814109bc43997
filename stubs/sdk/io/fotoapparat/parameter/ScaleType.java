// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.ScaleType): how the preview fills its view.
package io.fotoapparat.parameter;

public enum ScaleType {
    CENTER_CROP,
    CENTER_INSIDE
}
