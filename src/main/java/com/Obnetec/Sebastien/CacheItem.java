/*
 * Carries one cache entry's data in plain fields that AudioCacheMap changes under its own lock;
 * copy gives an independent duplicate for merging one map into another.
 */
package com.Obnetec.Sebastien;

/**
 * One file of the audio cache, keyed by its URL.
 */
public class CacheItem
{
	/**
	 * READY means that no transfer is going on: the item can be played if its file is there, or
	 * downloaded again if not.
	 */
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * The key is final because AudioCacheMap stores each item under it; the other fields change as
	 * the item is downloaded and trimmed.
	 */
	public final String key;
	public String path;
	public String tempPath;
	public int size;
	/**
	 * A new item starts as READY, not pinned, with size 0, so it adds nothing to a cache's total
	 * until a size is set.
	 */
	public CacheStatus status = CacheStatus.READY;
	public boolean pinned;

	CacheItem(String key, String path)
	{
		this.key = key;
		this.path = path;
	}

	/**
	 * Stands for an item that no cache holds.
	 */
	public static CacheItem empty()
	{
		// Returns a new object on each call, so a caller that changes it affects no other caller.
		return new CacheItem("", "");
	}

	final CacheItem copy()
	{
		CacheItem copy = new CacheItem(key, path);
		copy.tempPath = tempPath;
		copy.size = size;
		copy.status = status;
		copy.pinned = pinned;
		return copy;
	}
}
