package com.evnetro.alka.yagnik;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
final class ShareIntentHelper {

    /**
     * Not instantiable; the class only holds the static factory.
     */
    private ShareIntentHelper() {
    }

    /**
     * Returns a plain-text ACTION_SEND intent naming the app and its store page.
     */
    static Intent createShareIntent(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // share_text takes two format arguments: the app name, then the package name.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
                activity.getString(R.string.app_name), activity.getPackageName()));
        return intent;
    }
}
