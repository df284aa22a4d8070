package com.evnetro.alka.yagnik;

/**
 * Told of every status change of a cache item.
 */
public interface CacheListener{
	/**
	 * AudioCacheMap calls this on the thread that changed the status, without holding the map's
	 * lock.
	 */
	void onStatusChanged(String fromUri, CacheItem.Status status);
}
