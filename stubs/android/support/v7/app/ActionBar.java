/*
 * Stand-in for the Android support library's ActionBar, which no registry here serves. Only the
 * member that this app calls is written; it hands on to the framework action bar.
 */
package android.support.v7.app;

public final class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        this.actionBar.hide();
    }
}
