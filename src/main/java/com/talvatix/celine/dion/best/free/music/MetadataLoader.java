/*
 * Gives its AsyncTask subclasses two helpers around MediaMetadataRetriever: readTags pulls the
 * four tags in the listener's argument order, and release frees the retriever without letting its
 * failure escape.
 */
package com.talvatix.celine.dion.best.free.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that gather a track's info for the track info dialog. The result
 * is handed to the task's listener in onPostExecute, so a cancelled task reports nothing.
 */
public abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Receives the tags read from a track. Any of them may be null when the track has none or
	 * could not be read.
	 */
	public interface OnMetadataListener
	{
		void onMetadataLoaded(String title, String artist, String album, String year);
	}

	/**
	 * Title, artist, album and year from a retriever whose data source is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		// Index 0 is title, 1 artist, 2 album and 3 year, the order of onMetadataLoaded's
		// arguments; a tag the track lacks comes back null.
		return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// A failed release is only logged, so this can run in a finally block without
			// replacing an earlier exception.
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
