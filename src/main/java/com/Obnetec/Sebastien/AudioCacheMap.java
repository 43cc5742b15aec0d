/*
 * Holds cache items in an access-ordered LinkedHashMap and runs trim after every change to a size,
 * status, pin or set of items. trim walks the items from least recently used and drops unpinned
 * ones until the summed sizes fit the limit, telling the EvictionListener each time. All access to
 * items is synchronized on the map. write and read turn the map into properties and back, in the
 * order of its entries.
 */
package com.Obnetec.Sebastien;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * The audio cache: items by key in least-recently-used order. When the sizes of the items add up
 * to more than the cache size, the least recently used unpinned items are dropped and their files
 * deleted. The files live in "audio" under java.io.tmpdir, which Android points at the app's cache
 * directory.
 */
public class AudioCacheMap
{
	public interface EvictionListener
	{
		/**
		 * deleted is true when the file was already missing or was removed.
		 */
		void onEvicted(String key, String evictedPath, boolean deleted);
	}

	/**
	 * Stands for no cache.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * May be null; it is called with the map's lock held, from inside setStatus.
	 */
	AudioCacheApi.StatusListener statusListener;
	EvictionListener evictionListener;

	/**
	 * The limit on the sum of the items' size fields; read takes it from the file.
	 */
	private final int size;
	private final String directory;
	// Access order: every get or put makes an item the most recently used.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, EvictionListener evictionListener)
	{
		this.size = size;
		this.evictionListener = evictionListener;
		this.directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	public final synchronized void setSize(String key, int size)
	{
		// Creates the item when the key is new, so setting a size also starts tracking the key.
		item(key).size = size;
		trim();
	}

	public final synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
	{
		item(key).size = size;
		// setStatus runs trim, so the new size counts before any eviction.
		setStatus(key, status);
	}

	public final synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		item(key).status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
		trim();
	}

	public final synchronized void setPinned(String key, boolean pinned)
	{
		// Unpinning can evict the item at once when the cache is over its size.
		item(key).pinned = pinned;
		trim();
	}

	/**
	 * Records a file downloaded for the key at the given path.
	 */
	public final synchronized void setDownloaded(String key, String path)
	{
		CacheItem item = item(key);
		item.path = path;
		// A downloaded file is pinned, so trim never evicts it.
		item.pinned = true;
		setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
	}

	public final synchronized void setTempPath(String key, String tempPath)
	{
		item(key).tempPath = tempPath;
	}

	public final synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * An item is cached when it is downloaded, or READY after that.
	 */
	public final synchronized boolean isCached(String key)
	{
		// This lookup also moves the item to most recently used, since the map is ordered by
		// access.
		CacheItem item = items.get(key);
		return item != null && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY);
	}

	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A key that is not tracked is not added; the caller gets a fresh empty item, and changes
		// to it do not reach the map.
		return item != null ? item : CacheItem.empty();
	}

	public final String getDirectory()
	{
		return directory;
	}

	public final synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		if (item != null)
			return item.path;
		// The hash of the key keeps apart URLs whose names are alike.
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	public final String getFileName(String key)
	{
		return new File(getFilePath(key)).getName();
	}

	public final synchronized String getTempPath(String key)
	{
		CacheItem item = items.get(key);
		// Without a recorded temp path, the default is the file path plus ".part", the same name
		// that FileDownloader writes beside its target.
		return item != null && item.tempPath != null ? item.tempPath : getFilePath(key) + FileDownloader.TEMP_SUFFIX;
	}

	/**
	 * Takes copies of the other cache's items; they replace its own under the same keys.
	 */
	public final void absorb(AudioCacheMap other)
	{
		// The copies are taken under the other map's lock and merged under this one's. The two
		// locks are never held together, and the maps share no mutable items.
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other)
		{
			for (CacheItem item : other.items.values())
				copies.put(item.key, item.copy());
		}
		synchronized (this)
		{
			items.putAll(copies);
			trim();
		}
	}

	/**
	 * Inserting a new item makes it the most recently used, and its path is derived from the key.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key, getFilePath(key));
			items.put(key, item);
		}
		return item;
	}

	private void trim()
	{
		// The total is summed again on each call rather than kept as a field, so direct changes to
		// an item's size are still counted.
		int total = 0;
		for (CacheItem item : items.values())
			total += item.size;
		Iterator<CacheItem> oldestFirst = items.values().iterator();
		// Example: limit 100, with A (60, unpinned, oldest) and B (50, pinned). The total of 110
		// drops A, leaving 50. When every item is pinned, the loop ends with the total still over
		// the limit.
		while (total > size && oldestFirst.hasNext())
		{
			CacheItem item = oldestFirst.next();
			if (!item.pinned)
			{
				// Removing through the iterator is what lets the loop delete entries while it
				// walks the map.
				oldestFirst.remove();
				total -= item.size;
				File file = new File(item.path);
				boolean deleted = !file.exists() || file.delete();
				if (evictionListener != null)
					evictionListener.onEvicted(item.key, item.path, deleted);
			}
		}
	}

	//region File format, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater

	/**
	 * Writes the cache as properties: its size, the item count, and for item i (least recently
	 * used first) item.i.key, .path, .size, .status and .pinned.
	 */
	public final synchronized void write(OutputStream out) throws IOException
	{
		// Entries are written least recently used first, and read puts them back in the same
		// order, so the eviction order survives a save and reload. tempPath is not saved.
		Properties file = new Properties();
		file.setProperty("size", Integer.toString(size));
		file.setProperty("items", Integer.toString(items.size()));
		int i = 0;
		for (CacheItem item : items.values())
		{
			file.setProperty("item." + i + ".key", item.key);
			file.setProperty("item." + i + ".path", item.path);
			file.setProperty("item." + i + ".size", Integer.toString(item.size));
			file.setProperty("item." + i + ".status", item.status.name());
			file.setProperty("item." + i + ".pinned", Boolean.toString(item.pinned));
			i++;
		}
		file.store(out, null);
	}

	public static AudioCacheMap read(InputStream in) throws IOException
	{
		Properties file = new Properties();
		file.load(in);
		try
		{
			// A missing property makes parseInt or valueOf throw a RuntimeException, which becomes
			// an IOException below. The map that is read has no listeners, and it is not trimmed.
			AudioCacheMap cache = new AudioCacheMap(Integer.parseInt(file.getProperty("size")), null);
			for (int i = 0, count = Integer.parseInt(file.getProperty("items")); i < count; i++)
			{
				CacheItem item = new CacheItem(file.getProperty("item." + i + ".key"), file.getProperty("item." + i + ".path"));
				item.size = Integer.parseInt(file.getProperty("item." + i + ".size"));
				item.status = CacheItem.CacheStatus.valueOf(file.getProperty("item." + i + ".status"));
				item.pinned = Boolean.parseBoolean(file.getProperty("item." + i + ".pinned"));
				cache.items.put(item.key, item);
			}
			return cache;
		}
		catch (RuntimeException e)
		{
			throw new IOException("Not an audio cache file", e);
		}
	}

	//endregion
}
