/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker thread, and
 * reports each outcome as a broadcast. Each step is also written to private shared preferences so
 * other components can poll it through readStatus and the is… helpers. LOAD reads a stored
 * playlist through PlaylistStore and keeps it only if its timestamp is within the maximum age.
 * EXPAND rebuilds the current playlist from four string-array resources through PlaylistExpander
 * and may then save it, while SAVE writes the current playlist to a private file. The loaded or
 * expanded playlist sits in a static field, so EXPAND and SAVE depend on an earlier LOAD or EXPAND
 * having set it. CANCEL takes effect in onStartCommand by setting a flag and cancelling the live
 * store or expander.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talvatix.celine.dion.best.free.music.Playlist.PlaylistExpander;
import com.talvatix.celine.dion.best.free.music.Playlist.PlaylistExpander.ExpansionState;
import com.talvatix.celine.dion.best.free.music.Playlist.PlaylistStore;
import com.talvatix.celine.dion.best.free.music.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172409_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file whose single "STATUS" key mirrors the status field for readers
	 * outside the service.
	 */
	private static final String PREFERENCES_NAME = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager";

	/**
	 * The four job actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts; NOT_LOADED and ERROR carry the status name, while the others carry the
	 * filename or playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both on incoming job intents and on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This is the LOAD max age when the caller gives none, and
	 * the one Audio172409 gives.
	 */
	static final long ONE_DAY_MILLISECS = 86400000L;

	public Audio172409_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio172409_PlaylistManager");
	}


	/**
	 * Runs on the worker thread, one queued intent at a time, so only one LOAD, EXPAND or SAVE
	 * runs at once per service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so pollers see the job start
				// even when it fails at once.
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; zero or a negative value turns off the age check
				// in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

					// All three cancel sources are checked after loading because CANCEL can arrive
					// on the main thread mid-load; a cancelled load reports CANCELLED_LOADING even
					// if a playlist came back.
					boolean cancelled = this.cancelled;
					boolean storeCancelled = (store != null && store.isCancelled());
					boolean expanderCancelled = (expander != null && expander.isCancelled());
					if (cancelled || storeCancelled || expanderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist == null) {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the store reports FAILED without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH from loadPlaylist; the playlist becomes current
							// before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the current playlist; with none set it ends in ERROR_EXPANDING
				// with neither filename nor id.
				Playlist playlist = null, currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Callers must supply all four array ids; a missing one reads as 0, which
					// names no resource, and getStringArray then throws.
					int trackFilesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (
						!"".equals(playlistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);
					// Only the service flag can be set before this job's expander exists.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel the
							// expansion while it runs.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(trackFilesResArrayId);
								String[] trackTitles = res.getStringArray(trackTitlesResArrayId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResArrayId);
								String[] trackTypes = res.getStringArray(trackTypesResArrayId);

								PlaylistExpander playlistExpander = expander;
								// Copies metadata from the current playlist so the rebuilt one
								// keeps it.
								playlistExpander.forceMillisecsVersion = currentPlaylist.forceMillisecsVersion;
								playlistExpander.label = currentPlaylist.label;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.trackVersion = currentPlaylist.trackVersion;
								playlist = playlistExpander
									.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
									.build();
							}
						}
					}

					// Cancellation is checked before the null result so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
						// then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, playlistFilename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
	 * reaches a job already running. The CANCEL intent is still queued and then ignored by
	 * onHandleIntent. The flag is never cleared, so later LOAD or EXPAND jobs on this instance
	 * report cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * Stops a store load or write unless a save is under way, so a save in progress can finish; an
	 * active expansion is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (
				store.state == StoreState.LOADING ||
				store.state == StoreState.STORING
			)) {
				store.state = StoreState.CANCELLED;
			}
		}
		if (expander != null && (
			expander.state == ExpansionState.EXPANDING ||
			expander.state == ExpansionState.LOADING_THEN_EXPANDING
		)) {
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Reads the file into a fresh store held in the field so a cancel can reach it. The age is
	 * measured from the time taken before the read: now 100,000,000 with timestamp 10,000,000
	 * gives 90,000,000, above 86,400,000, so STALE and null. A timestamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		store = new PlaylistStore();
		if (store != null) {
			try {
				long currentMillisecs = System.currentTimeMillis();
				store.load(this, playlistFilename);
				boolean storeCancelled = (store.isCancelled());
				boolean storeFailed = (store.state == StoreState.FAILED);
				if (!storeCancelled && !storeFailed) {
					long playlistAge = (currentMillisecs - store.timestamp);
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only here does a non-null playlist come back, with status FRESH.
						playlist = new Playlist(store, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Rejects a null playlist or a null or empty filename. Otherwise it writes through
	 * openFileOutput in MODE_PRIVATE, which replaces any earlier file of that name.
	 */
	private void savePlaylist(Playlist pl, String playlistFilename)
	{
		if (pl == null || (playlistFilename == null || "".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistStore(pl);
			if (store != null) {
				try {
					PlaylistStore playlistStore = store;
					playlistStore.state = StoreState.STORING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
						playlistStore.write(stream);
						playlistStore.state = StoreState.STORED;
					}
					catch (IOException e) {
						playlistStore.state = StoreState.FAILED;
						// Rethrown so the outer catch reports ERROR_SAVING; the finally block
						// still flushes and then closes, and close runs even if flush throws.
						throw e;
					}
					finally {
						if (stream != null) {
							try {
								stream.flush();
							}
							finally {
								stream.close();
							}
						}
					}

					// Reached only when the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}


	/**
	 * Always includes the current status name; filename and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}


	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus mode)
	{
		this.status = mode;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", mode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent; stored values come from setStatus, which writes enum
	 * names that valueOf accepts.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus mode = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String modeString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			mode = PlaylistStatus.valueOf(modeString);
		}

		return mode;
	}


// "static"...
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives any one service instance and is shared with every caller in
	 * the process; nothing synchronizes access.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


// attributes...
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes it on the main thread and the worker reads it.
	 */
	private volatile boolean cancelled;

	/**
	 * Created on the worker and cancelled from the main thread, hence volatile.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
}
