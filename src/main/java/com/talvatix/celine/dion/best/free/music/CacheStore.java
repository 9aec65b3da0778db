/*
 * Defines the operations for track cache entries keyed by source URL. Setters create an entry when
 * it is missing, and getters give defaults without creating one. StatusListener hears only real
 * status changes, and getPartialPath and createTempPath supply the file paths a download writes
 * to.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * A cache of downloaded tracks keyed by their source URL. AudioCacheMap holds the entries and
 * AudioCacheService delegates to it.
 */
public interface CacheStore
{
	/**
	 * Told whenever an entry's status changes.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	CacheItem getItem(String key);

	/** The folder that holds the cached files. */
	String getCachePath();

	void setStatusListener(StatusListener listener);

	/** Stores the playback position of the entry's track. */
	void setProgress(String key, int progress);

	/**
	 * Records the row the status belongs to, then sets the status as setStatus does.
	 */
	void setItemStatusAt(String key, int resourceID, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void setFilePath(String key, String filePath);

	void setCached(String key, boolean isCached);

	boolean containsItem(String key);

	boolean isCached(String key);

	CacheItem.Status getStatus(String key);

	/** The entry's file path, "" when it has none. */
	String getFilePath(String key);

	/** Where a download of the entry is written until it completes. */
	String getPartialPath(String key);

	/** A new file path in the cache folder for the entry's download. */
	String createTempPath(String key);
}
