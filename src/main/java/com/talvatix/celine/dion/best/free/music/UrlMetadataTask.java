/*
 * Opens the track at the URL given as the first parameter with a MediaMetadataRetriever and reads
 * its tags in doInBackground. The retriever is released on both the success and the failure path.
 * onPostExecute then passes the four entries of the result, in order, to the listener.
 */
package com.talvatix.celine.dion.best.free.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL. A URL that cannot be read reports null tags, so the
 * dialog still shows.
 */
public class UrlMetadataTask extends MetadataLoader<String, String[]>
{
	private final OnMetadataListener listener;

	public UrlMetadataTask(OnMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			// Four null entries match the four indexes that onPostExecute reads, so the listener
			// is still called after a failure.
			return new String[4];
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// The array must have at least four entries; the failure path builds exactly four.
		listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
