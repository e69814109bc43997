// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.selector.SizeSelectors): size selectors.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

import io.fotoapparat.parameter.Size;

/**
 * Largest area wins, computed in long; ties keep the first; empty gives null.
 */
public final class SizeSelectors {
    private SizeSelectors() {
    }

    /** The size with the largest area. */
    public static SelectorFunction<Collection<Size>, Size> biggestSize() {
        return new SelectorFunction<Collection<Size>, Size>() {
            @Override
            public Size select(Collection<Size> sizes) {
                Size biggest = null;
                for (Size size : sizes) {
                    if (biggest == null || (long) size.width * size.height > (long) biggest.width * biggest.height) {
                        biggest = size;
                    }
                }
                return biggest;
            }
        };
    }
}
