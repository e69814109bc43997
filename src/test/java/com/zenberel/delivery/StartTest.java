/*
 * Checks the app's first start with nobody signed in. It resolves the package's launcher intent,
 * which must name OrdersActivity in a DApplication, and starts that screen. The sign-in and
 * registration views must be shown and there must be no current user. The region selection dialog
 * then appears asynchronously and must list every region name in the backend's region list.
 */
package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.ui.orders.OrdersActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest extends BackendTestSupport {

    @Test
    public void firstStartIsSignedOutOnTheOrdersScreenAndOffersTheBackendsRegions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof DApplication);
        // The launch intent comes from the manifest's launcher entry, so a different launcher
        // activity fails the next assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OrdersActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = start(launch);
        assertNull(AuthorizationManager.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authView).getVisibility());
        // isShown also requires every ancestor to be visible, which the plain visibility check on
        // authView above does not.
        assertTrue(activity.findViewById(R.id.loginView).isShown());
        assertTrue(activity.findViewById(R.id.regView).isShown());

        final String title = context.getString(R.string.select_region_dialog_title);
        // The dialog comes up only after the regions arrive, so the test polls for its title
        // before comparing names.
        waitUntil("region dialog", () -> dialogTexts().contains(title));
        JSONArray regions = backend.state().regionList().getJSONArray("region_list");
        for (int i = 0; i < regions.length(); i++) {
            assertTrue(dialogTexts().contains(regions.getJSONObject(i).getString("region_name")));
        }
    }
}
