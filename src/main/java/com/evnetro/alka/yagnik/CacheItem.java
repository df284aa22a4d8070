package com.evnetro.alka.yagnik;

/**
 * One entry of the audio cache: the file name it is stored under in the cache folder, whether
 * that file has been downloaded, its priority and its current status.
 */
public class CacheItem{
	public enum Status{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filename;
	public boolean downloaded;
	public int priority;
	/**
	 * New items start as READY, including those returned by empty().
	 */
	public Status status = Status.READY;

	/**
	 * Returns a new item that stands for no entry.
	 */
	public static CacheItem empty(){
		// Each call returns a new instance, so writing to it affects no map and no other caller.
		return new CacheItem();
	}
}
