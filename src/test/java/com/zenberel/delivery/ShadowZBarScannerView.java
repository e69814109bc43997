package com.zenberel.delivery;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test stand-in for the native half of me.dm7 ZBarScannerView: the host JVM has no zbar/iconv
 * libraries, so the view neither loads them nor builds its native ImageScanner. The camera preview
 * and the ResultHandler wiring stay the library's own; a test hands a decoded Result to the
 * handler as the scanner would. Use with
 * {@code @Config(shadows = ShadowZBarScannerView.class, instrumentedPackages = "me.dm7.barcodescanner.zbar")}.
 */
@Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
public class ShadowZBarScannerView extends ShadowViewGroup {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("iconv") in the library: no native code on the host
    }

    @Implementation
    protected void setupScanner() {
        // new net.sourceforge.zbar.ImageScanner(): native, so no decoder on the host
    }
}
