/*
 * Stand-in for the Android support library's AppCompatActivity, which no registry here serves.
 * Only the member that this app calls is written; it hands on to the framework action bar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * Returns null when the window has no action bar.
     */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();
        // Wraps anew on each call; the support library hands back one lasting ActionBar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
