package com.zenberel.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.backend.Backend;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.ui.orders.OrdersActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest extends BackendTestSupport {

    private Backend backend;
    private ActivityController<OrdersActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.startDefault();
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        tearDown(backend);
    }

    @Test
    public void firstStartIsSignedOutOnTheOrdersScreenAndOffersTheBackendsRegions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof DApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OrdersActivity.class.getName(), launch.getComponent().getClassName());

        controller = Robolectric.buildActivity(OrdersActivity.class, launch).setup();
        Activity activity = controller.get();
        assertNull(AuthorizationManager.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authView).getVisibility());
        assertTrue(activity.findViewById(R.id.loginView).isShown());
        assertTrue(activity.findViewById(R.id.regView).isShown());

        waitUntil("region dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.select_region_dialog_title)));
        List<String> shown = texts(ShadowDialog.getLatestDialog());
        JSONArray regions = backend.state().regionList().getJSONArray("region_list");
        for (int i = 0; i < regions.length(); i++) {
            assertTrue(shown.contains(regions.getJSONObject(i).getString("region_name")));
        }
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
