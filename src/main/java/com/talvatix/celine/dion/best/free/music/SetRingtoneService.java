/*
 * Handles each intent on the IntentService worker thread, one at a time. It reads the item, its
 * assets folder and a RingtoneManager type, copies the asset out and sets it as the default, then
 * sends one broadcast with the outcome. Each return path sends exactly one broadcast.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset track the default ringtone, notification sound or alarm: copies it into the
 * app's external folder for that kind of sound and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET, or ERROR when the item cannot be copied or set.
 */
public class SetRingtoneService extends IntentService
{
	public static final String EXTRA_AUDIO_ITEM = "com.talvatix.celine.dion.best.free.music.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.talvatix.celine.dion.best.free.music.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.talvatix.celine.dion.best.free.music.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.talvatix.celine.dion.best.free.music.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type gives 0, which matches no case in directoryFor, so the request ends in
		// ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = directoryFor(type);
		// getExternalFilesDir returns null when external storage is unavailable, which also ends
		// in ERROR.
		File dir = directory != null ? getExternalFilesDir(directory) : null;
		// Only asset tracks ship with the app, so only they can be copied.
		if (item == null || !item.isAsset() || item.url == null || item.url.length() == 0 || dir == null)
		{
			broadcast(BROADCAST_ERROR);
			return;
		}
		// Example: folder "songs" and url "track.mp3" open asset "songs/track.mp3"; with no
		// folder, the url is the asset path.
		String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		// Named after the url's last segment, so url "a/b.mp3" writes b.mp3, replacing any earlier
		// copy of that name.
		File file = new File(dir, new File(item.url).getName());
		try
		{
			// If the folder cannot be made, opening the output file throws, and the caught
			// IOException sends ERROR.
			dir.mkdirs();
			InputStream in = getAssets().open(assetPath);
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			// Runs only after the copy is complete, so the default points at a whole file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
		}
		catch (IOException | SecurityException e)
		{
			// SecurityException: the app may not write system settings.
			e.printStackTrace();
			broadcast(BROADCAST_ERROR);
			return;
		}
		// Reached only when both the copy and the setting succeeded.
		broadcast(BROADCAST_RINGTONE_SET);
	}

	private static String directoryFor(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	private void broadcast(String action)
	{
		Intent intent = new Intent(action);
		// Receivers must list the DEFAULT category in their filters, since every category on a
		// broadcast intent has to be in a filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
