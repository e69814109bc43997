/*
 * Reports whether the lock screen is restricting input, using KeyguardManager's
 * inKeyguardRestrictedInputMode.
 */
package com.zenberel.delivery.ui.urgentpopup;

import android.app.KeyguardManager;
import android.content.Context;

public class Utils {
	public static boolean isDeviceLocked(Context context) {
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}
}
