/*
 * The context is ignored; every call returns PlayerType.STREAM.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;

public class PodcastPreferences
{
	/**
	 * This build plays every list as a stream.
	 */
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
