/*
 * A mutable record with public fields that AudioCacheMap creates, sets, stores and restores.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * One entry of the track cache.
 */
public class CacheItem
{
	/**
	 * AudioCacheMap stores these constants by name, so renaming one breaks older cache files.
	 */
	public enum Status
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	/** True while the entry's file is downloaded and kept in the cache. */
	public boolean keep;
	public Status status = Status.NONE;
	public String filePath = "";
	/** Stored playback position in milliseconds. */
	public int progress;
	/** Id of the resource (list row) the status was last set at, 0 for none. */
	public int resourceId;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
