/*
 * Lists the per-item calls that a bound client makes on the audio cache; the binder hands back the
 * service itself as this interface, so each call acts on the service's current map at once.
 */
package com.evnetro.alka.yagnik;

import android.app.PendingIntent;

/**
 * The item methods that the audio cache offers to the components bound to it.
 */
public interface CacheApi{
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	boolean delete(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemDirectory(String fromUri);

	void setItemFlag(String fromUri, boolean flag);

	void setItemPriority(String fromUri, int priority);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemStateWithPriority(String fromUri, int priority, CacheItem.Status status);
}
