package com.evnetro.alka.yagnik;

import android.app.Activity;

/**
 * Base of the interstitial helpers: each tells whether it may show, has preloaded or is ready to
 * show an interstitial, and of which InterstitialType.
 */
public abstract class InterstitialHelperBase {

	/**
	 * The name the helper is known by.
	 */
	public String getName() {
		// "disabled" is the name returned unless a subclass overrides it.
		return "disabled";
	}

	protected abstract boolean isCachingEnabled();

	/**
	 * Returns an InterstitialType constant.
	 */
	protected abstract int getType();

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean isPreloaded();

	protected abstract boolean isReadyToShow(Activity activity);

	protected abstract void reset();
}
