/*
 * Handles save requests one at a time on IntentService's worker thread. It writes the given map
 * with AudioCacheMap.write into "<name>.tmp", then renames that file over the target, so
 * AudioCacheLoader finds either the old file or the complete new one. Each outcome handled here
 * sends exactly one broadcast that carries the file name.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to a file of the given name in the files folder, and
 * broadcasts SAVED, CANCELLED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService
{
	public static final String BROADCAST_SAVED = "com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.talvatix.celine.dion.best.free.music.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.talvatix.celine.dion.best.free.music.extra.FILENAME";

	/** Set when the service is destroyed while a save is still running. */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The map arrives as a parcelled copy built by AudioCacheMap.CREATOR, so later changes to
		// the sender's map are not in it.
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if (filename == null || filename.length() == 0 || cache == null)
		{
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		// Written to a temporary file first, so a failed save leaves the previous file whole.
		File file = new File(getFilesDir(), filename);
		File temp = new File(getFilesDir(), filename + ".tmp");
		try
		{
			// FileOutputStream truncates any .tmp file left behind by an earlier save.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try
			{
				cache.write(out);
			}
			finally
			{
				// Closing in finally flushes the buffer before the rename; an IOException from
				// close is caught below like a write failure.
				out.close();
			}
			// The cancellation check sits between the write and the rename, so a cancelled save
			// never replaces the stored file.
			if (cancelled)
			{
				temp.delete();
				broadcast(BROADCAST_CANCELLED, filename);
				return;
			}
			if (!temp.renameTo(file))
				throw new IOException("Unable to rename " + temp + " to " + file);
			broadcast(BROADCAST_SAVED, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			temp.delete();
			broadcast(BROADCAST_ERROR, filename);
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast(String action, String filename)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
