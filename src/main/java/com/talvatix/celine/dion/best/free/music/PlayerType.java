/*
 * A one-value enum; PodcastPreferences.getPlayerType always returns STREAM.
 */
package com.talvatix.celine.dion.best.free.music;

public enum PlayerType
{
	STREAM
}
