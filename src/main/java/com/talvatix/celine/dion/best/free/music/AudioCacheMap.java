/*
 * Keeps one CacheItem per URL in a HashMap guarded by the object's own lock. Setters create an
 * entry on first use through itemFor; getters answer defaults for missing keys without creating
 * one. setStatus calls a single StatusListener outside the lock. write and read define one
 * versioned binary format, used both for the file that AudioCacheSaver stores and for the
 * Parcelable form. createTempPath picks a fresh download path in the cache folder.
 */
package com.talvatix.celine.dion.best.free.music;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The track cache entries, keyed by source URL. It travels between AudioCacheService and the
 * saver and loader services as a Parcelable, and is stored as a file by write and read. The
 * methods are synchronized because CacheStateTask reads it from a worker thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** Version of the stored file format. */
	private static final int FILE_VERSION = 1;

	/**
	 * One shared instance, so any change made to it is seen by every holder.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<>();
	private StatusListener statusListener;

	public AudioCacheMap()
	{
	}

	/** The entry for key, created when it is missing. */
	private CacheItem itemFor(String key)
	{
		// This touches the map without locking; every caller here holds the lock, and any new
		// caller must too.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gets a fresh empty item that is not stored, so changing it adds nothing to
		// the map; a present key returns the live stored item.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath()
	{
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public synchronized void setProgress(String key, int progress)
	{
		// Every setter ignores a null key instead of storing an entry under null.
		if (key != null)
			itemFor(key).progress = progress;
	}

	@Override
	public void setItemStatusAt(String key, int resourceID, CacheItem.Status status)
	{
		if (key == null)
			return;
		synchronized (this)
		{
			itemFor(key).resourceId = resourceID;
		}
		// setStatus is called after the block because it takes the lock itself and calls the
		// listener unlocked, so the resource id and the status are set under two separate locks.
		setStatus(key, status);
	}

	/**
	 * The listener hears of the change only when the status really changes. It is called outside
	 * the lock, from the thread that set the status.
	 */
	@Override
	public void setStatus(String key, CacheItem.Status status)
	{
		StatusListener listener;
		synchronized (this)
		{
			if (key == null)
				return;
			CacheItem item = itemFor(key);
			// A repeated status does nothing: setting DOWNLOADING twice notifies the listener
			// once.
			if (item.status == status)
				return;
			item.status = status;
			listener = statusListener;
		}
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	@Override
	public synchronized void setFilePath(String key, String filePath)
	{
		if (key != null)
			itemFor(key).filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setCached(String key, boolean isCached)
	{
		if (key != null)
			itemFor(key).keep = isCached;
	}

	@Override
	public synchronized boolean containsItem(String key)
	{
		// True for any entry a setter created, even one that only had its progress set.
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.keep;
	}

	@Override
	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	@Override
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	@Override
	public synchronized String getPartialPath(String key)
	{
		String path = getFilePath(key);
		// For example, "/c/audio/x.mp3" gives "/c/audio/x.mp3.part", and an entry with no path
		// gives "".
		return path.length() > 0 ? path + ".part" : "";
	}

	/**
	 * A path in the cache folder named from the key's hash and the URL's extension. A number is
	 * added while that file (or its partial download) exists, so a new download never lands on an
	 * existing file, which FileDownloader would take as already downloaded.
	 */
	@Override
	public String createTempPath(String key)
	{
		// A name-based UUID of the URL's UTF-8 bytes, so one URL always gives the same base name;
		// unlike the setters, a null key throws here.
		String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String suffix = extension != null && extension.length() > 0 ? "." + extension : "";
		File folder = new File(getCachePath());
		File file = new File(folder, name + suffix);
		// If x.mp3 or x.mp3.part exists, it tries x-1.mp3, then x-2.mp3, and so on until neither
		// the name nor its .part file exists.
		for (int i = 1; file.exists() || new File(file.getPath() + ".part").exists(); ++i)
			file = new File(folder, name + "-" + i + suffix);
		return file.getAbsolutePath();
	}

	/** Writes the entries in the format read reads. */
	public synchronized void write(DataOutputStream out) throws IOException
	{
		// Layout: version, entry count, then per entry the key, keep, status name, file path,
		// progress and resource id. read must follow the same order. Entries come out in HashMap
		// order, which read does not rely on.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.keep);
			// The status is stored by name, so renaming a constant makes older files unreadable,
			// while reordering the constants does not.
			out.writeUTF(item.status.name());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			out.writeInt(item.resourceId);
		}
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		int version = in.readInt();
		if (version != FILE_VERSION)
			throw new IOException("Unknown cache file version " + version);
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; ++i)
		{
			String key = in.readUTF();
			CacheItem item = CacheItem.empty();
			item.keep = in.readBoolean();
			try
			{
				item.status = CacheItem.Status.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				// An unknown status name becomes an IOException, so callers deal with one
				// exception type for any bad file.
				throw new IOException("Unknown cache item status", e);
			}
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			item.resourceId = in.readInt();
			// A key that appears twice keeps its last entry; the new map has no status listener.
			map.items.put(key, item);
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The parcel carries the entries in the stored file's format, so the two cannot drift apart.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			// The parcel API allows no checked exception, so an IOException from write, such as a
			// string longer than writeUTF accepts, is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				// The unparcelled map is a new object with no status listener.
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
