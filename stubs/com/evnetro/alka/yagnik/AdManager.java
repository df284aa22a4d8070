/*
 * Stand-in for the app's ad manager: no ad network is rebuilt here, so no ad is ever loaded.
 */
package com.evnetro.alka.yagnik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /**
     * Hides the ad layout, since no network fills it.
     */
    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing: with no ads there is nothing to pace.
     */
    static void onActivityCreated() {
    }
}
