// Stand-in for Fotoapparat 1.x (io.fotoapparat.parameter.selector.FlashSelectors): selectors of one flash mode each.
package io.fotoapparat.parameter.selector;

import java.util.Collection;

import io.fotoapparat.parameter.Flash;

/**
 * Each selector returns its flash mode when offered, otherwise null.
 */
public final class FlashSelectors {
    private FlashSelectors() {
    }

    public static SelectorFunction<Collection<Flash>, Flash> off() {
        return Selectors.single(Flash.OFF);
    }

    public static SelectorFunction<Collection<Flash>, Flash> on() {
        return Selectors.single(Flash.ON);
    }

    public static SelectorFunction<Collection<Flash>, Flash> autoFlash() {
        return Selectors.single(Flash.AUTO);
    }

    public static SelectorFunction<Collection<Flash>, Flash> autoRedEye() {
        return Selectors.single(Flash.AUTO_RED_EYE);
    }
}
