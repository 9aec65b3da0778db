/*
 * Turns a playback position into minute and second text.
 */
package com.talvatix.celine.dion.best.free.music;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat
{
	/**
	 * Milliseconds as "m:ss"; negative times show as "0:00".
	 */
	public static String format(int millis)
	{
		// The input is clamped at zero before dividing. For example 125000 ms gives 125 s and then
		// "2:05", and -500 gives "0:00"; Locale.US keeps the digits ASCII.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
