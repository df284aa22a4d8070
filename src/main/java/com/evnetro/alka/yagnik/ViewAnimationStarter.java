/*
 * Runnable that starts a stored animation on a view, holding the view weakly so a queued task
 * doesn't keep it alive.
 */
package com.evnetro.alka.yagnik;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public ViewAnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
	public final void run() {
		View view = this.viewRef.get();
		// Quietly does nothing if the view was collected or no animation was given.
		if(view != null && this.animation != null) {
			// GONE views are skipped, but INVISIBLE ones still animate.
			if(view.getVisibility() != View.GONE) {
				view.startAnimation(this.animation);
			}
		}
	}
}
