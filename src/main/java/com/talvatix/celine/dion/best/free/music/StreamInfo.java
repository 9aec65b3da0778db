/*
 * Holds the numbers parsed from a status page, fixed at construction; StreamInfoTask builds one
 * per page and uses empty() for every failure.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * What a stream server's status page tells about a live stream. empty() is the one instance that
 * stands for "no stream info" and is compared by identity.
 */
public class StreamInfo
{
	/**
	 * All zeros with an empty name; test for it with == against empty(), because a real page could
	 * carry the same values.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** The stream status: 1 when the source is connected, 0 when not. */
	final int online;
	/**
	 * Page field 0; parse fills peak, max and bitrate from fields 2, 3 and 5.
	 */
	final int currentListeners;
	/** Unique listeners. */
	final int totalListeners;
	final int peakListeners;
	final int maxListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamName;

	StreamInfo(int online, int currentListeners, int totalListeners, int peakListeners, int maxListeners,
			int bitrate, String streamName)
	{
		this.online = online;
		this.currentListeners = currentListeners;
		this.totalListeners = totalListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.streamName = streamName;
	}

	public static StreamInfo empty()
	{
		return EMPTY;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
