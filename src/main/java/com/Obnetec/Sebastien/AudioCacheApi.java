/*
 * Declares the operations that clients perform, by item key, on the bound audio cache service:
 * sizes, statuses, pinning, paths, downloads and deletion. It also declares a listener type for
 * status changes.
 */
package com.Obnetec.Sebastien;

import android.app.PendingIntent;

/**
 * The calls that a client of the audio cache makes on the bound AudioCacheService.
 */
public interface AudioCacheApi
{
	/**
	 * Told of every status change of a cache item.
	 */
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this from every setStatus, including those made by setSizeAndStatus
		 * and setDownloaded, before it trims.
		 */
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void setItemPinned(String key, boolean isPinned);

	boolean isDownloaded(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getFileName(String key);

	boolean delete(String key);
}
