/*
 * Turns interstitials off: each hook returns false or type NONE, so no ad is cached, preloaded or
 * shown, and reset has nothing to undo.
 */
package com.evnetro.alka.yagnik;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
	
	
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

	@Override
	protected final void reset() {
		
	}	
}
