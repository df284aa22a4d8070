package com.evnetro.alka.yagnik;

/**
 * The kinds of interstitial a helper can show.
 */
final class InterstitialType {
	/**
	 * 0 is also the default of an int, so an unset type reads as NONE.
	 */
	static final int NONE = 0;

	private InterstitialType() {
	}
}
