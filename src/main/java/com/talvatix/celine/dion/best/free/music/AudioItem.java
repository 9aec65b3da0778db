/*
 * Holds one track's data and passes it between components as a Parcelable. It has two notions of
 * identity: equals and hashCode compare url and title exactly, while areSame compares only urls,
 * trimmed and case-insensitively; AudioService uses areSame to decide whether the track changed.
 * album, artist and year default to "" and are set after construction.
 */
package com.talvatix.celine.dion.best.free.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An asset track's url is a file under the playlist's assets folder; a
 * remote track's url is a file on the web, a live track's url a stream.
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		/**
		 * Constants travel by name through the parcel, so renaming one breaks reading items
		 * parcelled under the old name.
		 */
		ASSET, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	public String title;
	public String description;
	public String url;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Source source;

	public AudioItem(String title, String description, String url, Source source)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	public boolean isRemote()
	{
		// True for LIVE as well as REMOTE items.
		return !isAsset();
	}

	/**
	 * Only remote files can be downloaded; assets are local and live streams never end.
	 */
	public boolean isDownloadable()
	{
		return source == Source.REMOTE;
	}

	public static AudioItem empty()
	{
		// Blank strings with ASSET as the source.
		return new AudioItem("", "", "", Source.ASSET);
	}

	public static String normalizeUrl(String url)
	{
		return url == null ? "" : url.trim();
	}

	/**
	 * Two items are the same track when their urls match, ignoring case and surrounding blanks.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Case and blanks count here, and so does the title, so two items can be the same track by
		// areSame yet not equal.
		return Objects.equals(url, other.url) && Objects.equals(title, other.title);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(url, title);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// Stored by name and read back with valueOf, so an unknown name throws
		// IllegalArgumentException on reading.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The reads must follow the exact order of writeToParcel.
			String title = in.readString();
			String description = in.readString();
			String url = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, description, url, Source.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
