/*
 * Stands in for an interstitial ad provider that never shows anything: each hook reports type NONE
 * and not cached, preloaded or ready, so nothing is ever displayed.
 */
package com.evnetro.alka.yagnik;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	
	
	@Override
	public final String getName() {
		return "appbrain";
	}

	@Override
	protected final boolean isCachingEnabled() {
		return false;
	}

	@Override
	protected final int getType() {
		return InterstitialType.NONE;
	}

	@Override
	protected final boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isPreloaded() {
		return false;
	}

	@Override
	protected final boolean isReadyToShow(Activity activity) {
		return false;
	}

	/**
	 * Nothing to clear, because no ad state is ever held.
	 */
	@Override
	protected final void reset() {
		
	}	
}
