/*
 * Models one list of AudioItems and its playback position. advance and previous step through a
 * play order, either a shuffled permutation of item indices or 0..n-1, and map currentIndex to its
 * place in that order. PlaylistExpander builds a new Playlist from parallel track arrays.
 * PlaylistStore turns a Playlist into JSON and back, and the Playlist(PlaylistStore, Context)
 * constructor adopts what a finished load parsed. verify enforces main-thread-only use.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of tracks with a current index, a play order and the shuffle and repeat modes.
 * The id is "folder/name", where folder is the assets folder of the asset tracks.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Read only by advance: OFF ends the list after the last completed track, ONE_TRACK replays a
	 * completed track, and ALL_TRACKS wraps to the first.
	 */
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Where the tracks come from: AUTOMATIC is the track arrays of the app's resources.
	 */
	public enum SourceType
	{
		AUTOMATIC
	}

	/**
	 * MANUAL is a next request from the user, COMPLETED the end of the current track.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/**
	 * build splits id at its last slash into folder and name; isSameAs compares only id and
	 * ownerClass.
	 */
	String id;
	String name;
	String folder;
	String title;
	String label;
	String description;
	String ownerClass;
	int forceMillisecsVersion;
	int trackVersion;
	SourceType source;
	PlaylistExpander.ExpansionState expansion;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The store-based constructor adopts the loaded list object rather than a copy, and it does
	 * the same with shuffledItems.
	 */
	List<AudioItem> items = new ArrayList<>();
	/**
	 * The play order while shuffled: indices into items.
	 */
	List<Integer> shuffledItems;
	/**
	 * Neither copied from a loaded playlist nor written to JSON, so every restored playlist starts
	 * Stopped.
	 */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current item, and getItem and getCurrentItem then return null. build sets 0 for
	 * a non-empty list.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/**
	 * The playlist that the store has loaded.
	 */
	Playlist(PlaylistStore store, Context context)
	{
		// Reads the playlist parsed by store.load, so that load must have finished first.
		Playlist loaded = store.playlist;
		id = loaded.id;
		name = loaded.name;
		folder = loaded.folder;
		title = loaded.title;
		label = loaded.label;
		description = loaded.description;
		ownerClass = loaded.ownerClass;
		forceMillisecsVersion = loaded.forceMillisecsVersion;
		trackVersion = loaded.trackVersion;
		source = loaded.source;
		expansion = loaded.expansion;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		currentIndex = loaded.currentIndex;
	}

	int size()
	{
		return items.size();
	}

	boolean isSameAs(Playlist other)
	{
		// Identity by id and owner only, with Objects.equals so two null ids match; items, index
		// and modes are ignored.
		return other != null && Objects.equals(id, other.id) && Objects.equals(ownerClass, other.ownerClass);
	}

	/**
	 * Makes a new random play order.
	 */
	void shuffle()
	{
		// A fresh 0..n-1 list is shuffled, so the order holds each item index exactly once and
		// replaces any old order.
		List<Integer> order = itemsOrder();
		Collections.shuffle(order);
		shuffledItems = order;
	}

	/**
	 * The items' own order: 0, 1, 2 and so on.
	 */
	private List<Integer> itemsOrder()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// No range check: an out-of-range index makes getCurrentItem return null, and advance then
		// starts from the first entry of the play order.
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	String getItemUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * Moves to the next item in play order. A completed track is played again under ONE_TRACK.
	 * After the last item the list wraps to the first, unless the track completed with repeat
	 * OFF: then the index stays and false says the list has ended.
	 */
	boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// ONE_TRACK holds only on completion: a manual next still moves on, and an invalid current
		// index falls through to the normal step.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		List<Integer> order = playOrder();
		// indexOf gives -1 for an index not in the order, so the position is 0 and the first entry
		// is picked. Example with order [0,1,2] and current 2: the position is 3, equal to the
		// size, so MANUAL or ALL_TRACKS wraps to 0, while COMPLETED with OFF returns false and
		// keeps 2. With shuffled [2,0,1] and current 0, the position is 2 and the new index is 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position < order.size())
			currentIndex = order.get(position);
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order.get(0);
		else
			return false;
		return true;
	}

	/**
	 * Moves to the previous item in play order, from the first to the last.
	 */
	void previous()
	{
		if (items.isEmpty())
			return;
		List<Integer> order = playOrder();
		// Example with order [0,1,2]: current 0 gives position -1 and wraps to the last entry,
		// index 2; an index not in the order gives -2 and also lands on the last entry.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position >= 0 ? position : order.size() - 1);
	}

	/**
	 * The shuffled order while shuffled (made anew when it does not fit the items), else the items'
	 * own order.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// An order whose size no longer matches items is replaced by a new random one, so the
			// current item's place in the order changes.
			if (shuffledItems == null || shuffledItems.size() != items.size())
				shuffle();
			return shuffledItems;
		}
		return itemsOrder();
	}

	/**
	 * Playlists are shared with the playback service on the main thread only.
	 */
	static void verify()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlist used off the main thread");
	}

	/**
	 * Whether the context's playlist file, "<class simple name>_playlist.json", has been saved.
	 */
	static boolean hasSaved(Context context)
	{
		// Only checks that the file exists; the name comes from the context's class, so each class
		// has its own file.
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/**
	 * Builds a playlist from the track arrays: files (asset path or URL), titles, descriptions and
	 * types ("asset", "remote" or "live").
	 */
	static class PlaylistExpander
	{
		enum ExpansionState
		{
			DEFERRED, EXPANDING, LOADING_THEN_EXPANDING, EXPANDED
		}

		String id;
		String name;
		SourceType source;
		ShuffleMode shuffleSetting = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatSetting = RepeatMode.OFF;
		String ownerClass;
		ExpansionState expansion;
		int forceMillisecsVersion;
		String label;
		String description;
		int trackVersion;
		volatile ExpansionState state;
		/**
		 * Volatile so a cancel() from another thread is seen by the running addTracks loop.
		 */
		private volatile boolean cancelled;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(Context context)
		{
		}

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// The arrays are parallel and read at the same index, so titles, descriptions and
			// types need at least files.length entries. A type is upper-cased before the
			// AudioItem.Source lookup, so "remote" is looked up as REMOTE, and an unknown name
			// throws IllegalArgumentException. Cancelling stops between tracks and keeps the
			// tracks already added.
			for (int i = 0; i < files.length && !cancelled; i++)
				items.add(new AudioItem(titles[i], descriptions[i], files[i],
						AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US))));
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpansionState.EXPANDING;
			addTracks(files, titles, descriptions, types);
			// Marks EXPANDED after the loop even when cancel() cut it short; isCancelled tells the
			// two cases apart.
			expansion = ExpansionState.EXPANDED;
			state = ExpansionState.EXPANDED;
			return this;
		}

		void cancel()
		{
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * A new playlist with this expander's settings and tracks, the first track current.
		 */
		Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			// Example: in id "songs/ballads" the slash is at 5, giving folder "songs" and, with no
			// name set, name "ballads". Id "intro" has no slash, giving folder "" and name
			// "intro".
			int slash = id != null ? id.lastIndexOf('/') : -1;
			playlist.folder = slash >= 0 ? id.substring(0, slash) : "";
			playlist.name = name != null ? name : (id != null ? id.substring(slash + 1) : null);
			playlist.source = source;
			playlist.shuffleMode = shuffleSetting;
			playlist.repeatMode = repeatSetting;
			playlist.ownerClass = ownerClass;
			playlist.expansion = expansion;
			playlist.label = label;
			playlist.description = description;
			playlist.forceMillisecsVersion = forceMillisecsVersion;
			playlist.trackVersion = trackVersion;
			// A copy, so tracks added to the expander later do not change a playlist already
			// built.
			playlist.items = new ArrayList<>(items);
			if (!items.isEmpty())
				playlist.currentIndex = 0;
			// Comes after items are set because shuffle sizes the order from them.
			if (shuffleSetting == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as UTF-8 JSON together with the time it was written.
	 */
	static class PlaylistStore
	{
		enum StoreState
		{
			LOADING, LOADED, STORING, STORED, FAILED, CANCELLED
		}

		/**
		 * Volatile so a value set on one thread, such as CANCELLED, is seen by isCancelled and
		 * load on another.
		 */
		volatile StoreState state;
		long timestamp;
		private Playlist playlist;

		PlaylistStore()
		{
		}

		PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == StoreState.CANCELLED;
		}

		/**
		 * Reads the file from the context's files dir. A missing file throws
		 * FileNotFoundException; a file that is not a playlist fails with an IOException.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = StoreState.LOADING;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// openFileInput throws FileNotFoundException for a missing file; like any
				// IOException, it sets FAILED and is rethrown.
				try (InputStream in = context.openFileInput(filename))
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// timestamp is required: a file without it throws JSONException and fails as "Not
				// a playlist".
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				// IllegalArgumentException comes from an enum valueOf meeting an unknown name,
				// such as a mode that is not in ShuffleMode.
				state = StoreState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
			catch (IOException e)
			{
				state = StoreState.FAILED;
				throw e;
			}
			// Moves to LOADED only if the state is still LOADING, so a state another thread set
			// during the load, such as CANCELLED, is kept.
			if (state == StoreState.LOADING)
				state = StoreState.LOADED;
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		void write(DataOutputStream out) throws IOException
		{
			// Stamped before serializing, so timestamp changes even if the write then fails; the
			// stream is left open for the caller to close.
			timestamp = System.currentTimeMillis();
			try
			{
				JSONObject json = toJson(playlist);
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/**
		 * org.json's put removes a key whose value is null, so null strings, source or expansion
		 * are simply absent from the file.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("title", playlist.title);
			json.put("label", playlist.label);
			json.put("description", playlist.description);
			json.put("ownerClass", playlist.ownerClass);
			json.put("forceMillisecsVersion", playlist.forceMillisecsVersion);
			json.put("trackVersion", playlist.trackVersion);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("expansion", playlist.expansion != null ? playlist.expansion.name() : null);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			if (playlist.shuffledItems != null)
				json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject track = new JSONObject();
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("url", item.url);
				track.put("source", item.source.name());
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = json.getString("id");
			// optString with a null default turns absent keys back into null, matching how toJson
			// dropped them.
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.title = json.optString("title", null);
			playlist.label = json.optString("label", null);
			playlist.description = json.optString("description", null);
			playlist.ownerClass = json.optString("ownerClass", null);
			playlist.forceMillisecsVersion = json.optInt("forceMillisecsVersion");
			playlist.trackVersion = json.optInt("trackVersion");
			if (json.has("source"))
				playlist.source = SourceType.valueOf(json.getString("source"));
			if (json.has("expansion"))
				playlist.expansion = PlaylistExpander.ExpansionState.valueOf(json.getString("expansion"));
			// Required: a missing mode throws JSONException and an unknown name
			// IllegalArgumentException, and load reports either one as not a playlist.
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject track = items.getJSONObject(i);
				// title, url and source are required for each track. optString without a default
				// gives "" for an absent description, album, artist or year, so a null album saved
				// earlier reads back as "".
				AudioItem item = new AudioItem(track.getString("title"), track.optString("description"),
						track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
				item.album = track.optString("album");
				item.artist = track.optString("artist");
				item.year = track.optString("year");
				playlist.items.add(item);
			}
			JSONArray order = json.optJSONArray("shuffledItems");
			if (order != null)
			{
				playlist.shuffledItems = new ArrayList<>();
				for (int i = 0; i < order.length(); i++)
					playlist.shuffledItems.add(order.getInt(i));
			}
			// Not checked against the item count; a missing key gives -1, meaning no current item.
			playlist.currentIndex = json.optInt("currentIndex", -1);
			return playlist;
		}
	}
}
