/*
 * Handles load requests one at a time on IntentService's worker thread. It takes the file name
 * from EXTRA_FILENAME, parses the file with AudioCacheMap.read, and reports the result through
 * broadcast, which adds category DEFAULT and echoes the name so receivers can match a reply to its
 * request. Cancellation is checked only after the read finishes, so destroying the service drops
 * the result but does not stop the read.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file of the given name in the files folder, and broadcasts LOADED
 * with the map, CANCELLED or ERROR, each with that name. A missing file loads as an empty map,
 * since a first run has none.
 */
public class AudioCacheLoader extends IntentService
{
	public static final String BROADCAST_LOADED = "com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.talvatix.celine.dion.best.free.music.extra.AUDIO_CACHE";
	/**
	 * These extra keys have the same values as AudioCacheSaver's, so receivers can read either
	 * service's intents with the same keys.
	 */
	public static final String EXTRA_FILENAME = "com.talvatix.celine.dion.best.free.music.extra.FILENAME";

	/** Set when the service is destroyed while a load is still running. */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename == null || filename.length() == 0)
		{
			// A missing or empty name is reported as ERROR, and the echoed name may then be null.
			broadcast(new Intent(BROADCAST_ERROR), filename);
			return;
		}
		File file = new File(getFilesDir(), filename);
		AudioCacheMap cache;
		try
		{
			if (file.exists())
			{
				// The stream is closed in finally even when read throws; a version mismatch or a
				// truncated file arrives as an IOException and is reported as ERROR, not as an
				// empty map.
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try
				{
					cache = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			else
				cache = new AudioCacheMap();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcast(new Intent(BROADCAST_ERROR), filename);
			return;
		}
		if (cancelled)
		{
			broadcast(new Intent(BROADCAST_CANCELLED), filename);
			return;
		}
		Intent loaded = new Intent(BROADCAST_LOADED);
		// The map travels as a Parcelable, so the receiver gets a copy built by
		// AudioCacheMap.CREATOR.
		loaded.putExtra(EXTRA_AUDIO_CACHE, cache);
		broadcast(loaded, filename);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast(Intent intent, String filename)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
