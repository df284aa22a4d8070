package com.evnetro.alka.yagnik;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items that dashboard screens share.
 */
final class OptionsMenuHelper {

    private OptionsMenuHelper() {
    }

    /**
     * Finishes the activity for the action bar's home item; returns false for any other item.
     */
    static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen started this one.
            activity.finish();
            return true;
        }
        // False lets the caller fall back to the default menu handling.
        return false;
    }
}
