/*
 * Reads four tags from an asset track through MediaMetadataRetriever and hands them to the
 * listener. doInBackground uses only the first descriptor it is given, and onPostExecute passes
 * the four array slots to the listener in order.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its opened file descriptor, which the task closes.
 * A file that cannot be read reports null tags, so the dialog still shows.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, String[]>
{
	private final OnMetadataListener listener;

	public AssetMetadataTask(OnMetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length select the asset's own bytes, because an asset descriptor can
			// point into a larger packed file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			// Four slots, to match the four indexes onPostExecute reads, so the listener still
			// gets called.
			return new String[4];
		}
		finally
		{
			// The retriever is released and the descriptor closed on every path, so the caller
			// must not close or reuse the descriptor.
			release(retriever);
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// The slot order comes from readTags in MetadataLoader.
		listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
