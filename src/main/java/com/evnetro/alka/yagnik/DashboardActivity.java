/*
 * Abstract base for dashboard screens. Subclasses choose whether the action bar is hidden and
 * whether a content ad is shown. When the action bar is visible, onCreate finds this activity's
 * position in getActivityClassNames() by comparing fully qualified class names. The options menu
 * inflates the dashboard menu and adds a share item. The share item is handled here, and any other
 * item goes to OptionsMenuHelper first and then to the superclass.
 */
package com.evnetro.alka.yagnik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Position of this activity in getActivityClassNames(). It stays -1 when the action bar is
     * hidden or no name matches.
     */
    int currentIndex = -1;
    private ImageView backgroundImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (currentIndex == -1) {
            final String[] activityClassNames = getActivityClassNames();
            final String name = getClass().getName();
            // Stored names are relative to the package, so a match needs the package name plus a
            // dot in front.
            final String prefix = getPackageName() + ".";
            int activityIndex = -1;
            for (int indx = 0, size = activityClassNames.length;
                 indx < size;
                 indx++) {
                if (name.equals(prefix + activityClassNames[indx])) {
                    activityIndex = indx;
                    break;
                }
            }
            currentIndex = activityIndex;
        }

        if (hasContentAd()) {
            // The layout must contain contentAdLayout whenever hasContentAd() returns true.
            final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.showContentAd(this, adLayout);
        }
        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // The share item is added in code after inflation and is always shown in the action bar.
        final MenuItem itemShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (itemShare != null) {
            itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            itemShare.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the image drawables and the view reference when the activity is destroyed.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.share) {
            final Intent shareIntent = ShareIntentHelper.createShareIntent(this);
            this.startActivity(shareIntent);
            return true;
        }

        // Short-circuits, so the superclass only sees items that OptionsMenuHelper did not handle.
        return OptionsMenuHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean hasContentAd();
}
