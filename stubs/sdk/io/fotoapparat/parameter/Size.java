// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.Size): a picture size in pixels.
package io.fotoapparat.parameter;

/**
 * Sizes with equal width and height are equal and hash alike.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return "Size{width=" + width + ", height=" + height + "}";
    }
}
