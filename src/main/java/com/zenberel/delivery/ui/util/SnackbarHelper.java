/*
 * Shows a short snackbar with white text on the given view. It logs and skips when the view is
 * null, or when building or showing the snackbar throws a RuntimeException.
 */
package com.zenberel.delivery.ui.util;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.utils.Log;

public class SnackbarHelper
{
    public static void showSnack(View v, String text)
    {
        if (v == null)
        {
            Log.d("Skipping show snackbar");
        }
        else
        {
            try
            {
                Snackbar snackbar = Snackbar.make(v, text, Snackbar.LENGTH_SHORT);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                snackbar.show();
            }
            catch (RuntimeException e)
            {
                Log.e("Skipping show snackbar", e.toString());
            }
        }
    }
}
