// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.selector.Selectors): combines selectors.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public final class Selectors {
    private Selectors() {
    }

    /** The answer of the first selector that finds something. */
    @SafeVarargs
    public static <T> SelectorFunction<Collection<T>, T> firstAvailable(final SelectorFunction<Collection<T>, T>... functions) {
        return new SelectorFunction<Collection<T>, T>() {
            @Override
            public T select(Collection<T> items) {
                for (SelectorFunction<Collection<T>, T> function : functions) {
                    T selected = function.select(items);
                    if (selected != null) {
                        return selected;
                    }
                }
                return null;
            }
        };
    }

    /** Selects the value when the camera offers it. */
    static <T> SelectorFunction<Collection<T>, T> single(final T value) {
        return new SelectorFunction<Collection<T>, T>() {
            @Override
            public T select(Collection<T> items) {
                return items.contains(value) ? value : null;
            }
        };
    }
}
