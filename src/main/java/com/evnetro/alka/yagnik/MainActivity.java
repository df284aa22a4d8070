package com.evnetro.alka.yagnik;

/**
 * The start screen: a dashboard with its action bar shown and a content ad.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        // True makes this dashboard show the content ad.
        return true;
    }
}
