package com.evnetro.alka.yagnik;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by source URI, least recently used first. Past its capacity it drops the least
 * recently used item and deletes that item's file.
 */
public class AudioCacheMap{
	/**
	 * Told whether the file of an item dropped for capacity could be deleted.
	 */
	public interface RemovalListener{
		void onRemoved(String fromUri, String toPath, boolean success);
	}

	/**
	 * With capacity 0, obtain drops each new item right after adding it. Setters on EMPTY
	 * therefore write to a detached item, and the map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Access order is on, so get and put move an entry to the end. Iteration always starts at the
	 * least recently used entry. containsKey does not reorder.
	 */
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private final int capacity;
	CacheListener statusListener;
	RemovalListener removalListener;

	public AudioCacheMap(int capacity, RemovalListener removalListener){
		this.capacity = capacity;
		this.removalListener = removalListener;
	}

	/**
	 * Returns the item of the URI, created if missing; a new item may push out the least recently
	 * used one.
	 */
	private synchronized CacheItem obtain(String fromUri){
		CacheItem item = items.get(fromUri);
		if(item == null){
			item = new CacheItem();
			items.put(fromUri, item);
			// The new item is the most recent one, so it is dropped here only when the capacity is
			// 0.
			trimToCapacity();
		}
		return item;
	}

	/**
	 * Drops the least recently used items past the capacity, deletes their files and tells the
	 * removal listener whether that worked.
	 */
	private void trimToCapacity(){
		// Callers must hold this map's lock; obtain and mergeFrom do. Removing through the
		// iterator keeps it valid, whereas items.remove inside this loop would throw
		// ConcurrentModificationException.
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while(items.size() > capacity){
			Map.Entry<String, CacheItem> eldest = iterator.next();
			iterator.remove();
			String path = pathOf(eldest.getValue());
			File file = new File(path);
			// A file that was already gone counts as deleted. An item without a filename gives the
			// path "", which neither deletes nor exists, so it reports success.
			boolean success = file.delete() || !file.exists();
			if(removalListener != null){
				removalListener.onRemoved(eldest.getKey(), path, success);
			}
		}
	}

	public synchronized boolean hasItem(String fromUri){
		return items.containsKey(fromUri);
	}

	public synchronized boolean isCached(String fromUri){
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * Returns the item of the URI, or an empty one when there is none.
	 */
	public synchronized CacheItem getItem(String fromUri){
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Sets the status, creating the item if missing, and tells the status listener.
	 */
	public void setStatus(String fromUri, CacheItem.Status status){
		// obtain releases the lock before the status is written, and the listener runs without the
		// map's lock.
		obtain(fromUri).status = status;
		notifyStatus(fromUri, status);
	}

	public void setPriorityWithStatus(String fromUri, int priority, CacheItem.Status status){
		CacheItem item = obtain(fromUri);
		item.priority = priority;
		item.status = status;
		notifyStatus(fromUri, status);
	}

	private void notifyStatus(String fromUri, CacheItem.Status status){
		// Reading the field once means a listener cleared between the check and the call cannot be
		// invoked as null.
		CacheListener listener = statusListener;
		if(listener != null){
			listener.onStatusChanged(fromUri, status);
		}
	}

	public void setPriority(String fromUri, int priority){
		obtain(fromUri).priority = priority;
	}

	public void setDownloaded(String fromUri, boolean downloaded){
		obtain(fromUri).downloaded = downloaded;
	}

	public void setFilename(String fromUri, String filename){
		obtain(fromUri).filename = filename;
	}

	/**
	 * Makes a file name from the URI's last segment that no other item of the map uses, by adding
	 * "-1", "-2" and so on before the extension.
	 */
	public synchronized String createFilename(String fromUri){
		// getLastPathSegment returns null for a URI without a path. Such a URI, or an empty
		// segment, falls back to "audio".
		String name = Uri.parse(fromUri).getLastPathSegment();
		if(name == null || name.length() == 0){
			name = "audio";
		}
		// dot > 0 keeps a leading-dot name such as ".mp3" whole, with no extension. Example: if
		// "song.mp3" is taken, the next tries are "song-1.mp3", then "song-2.mp3".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String filename = name;
		// The URI's own item is ignored, so asking again for the same URI returns its current
		// name.
		for(int count = 1; isFilenameUsed(filename, fromUri); count++){
			filename = base + "-" + count + extension;
		}
		return filename;
	}

	private boolean isFilenameUsed(String filename, String exceptUri){
		for(Map.Entry<String, CacheItem> entry : items.entrySet()){
			if(filename.equals(entry.getValue().filename) && !entry.getKey().equals(exceptUri)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the full path of the item's file, or "" when it has none.
	 */
	public synchronized String getPath(String fromUri){
		return pathOf(items.get(fromUri));
	}

	private String pathOf(CacheItem item){
		if(item == null || item.filename == null || item.filename.length() == 0){
			return "";
		}
		return new File(getFolder(), item.filename).getPath();
	}

	/**
	 * Returns the folder of the item's file, or "" when it has none.
	 */
	public String getDirectory(String fromUri){
		String path = getPath(fromUri);
		return path.length() > 0 ? new File(path).getParent() : "";
	}

	/**
	 * The device's music folder, where the cached files are kept.
	 */
	public String getFolder(){
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	public synchronized void mergeFrom(AudioCacheMap other){
		// The other map's lock is held so its items cannot change while they are copied.
		synchronized(other){
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()){
				if(!items.containsKey(entry.getKey())){
					// The same CacheItem objects now sit in both maps, so a later change through
					// either map shows in both.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// New keys are appended, so merged items count as most recent. Trimming therefore drops
		// this map's older items first and deletes their files.
		trimToCapacity();
	}
}
