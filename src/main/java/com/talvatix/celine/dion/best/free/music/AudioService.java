/*
 * Plays one playlist track at a time. A play, previous or next request loads the playlist's
 * current item into a new MediaPlayer and prepares it asynchronously, and onPrepared starts it. On
 * completion the playlist is asked to advance, and the service either loads the next item or
 * stops. The state moves from Stopped through Preparing to Playing or Paused and back to Stopped;
 * each change is copied into the playlist and broadcast. Bound clients call setPlaylist and
 * setAutoPlay and read position, duration and modes, while transport control arrives as started
 * intents built with the action getters.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. Started intents carry the play, pause, stop,
 * previous and next requests; bound clients read the state through ServiceBinder. Every change is
 * broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.talvatix.celine.dion.best.free.music.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.talvatix.celine.dion.best.free.music.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.talvatix.celine.dion.best.free.music.audio.action.STOP";
	private static final String ACTION_PREV = "com.talvatix.celine.dion.best.free.music.audio.action.PREV";
	private static final String ACTION_NEXT = "com.talvatix.celine.dion.best.free.music.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.talvatix.celine.dion.best.free.music.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.talvatix.celine.dion.best.free.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.talvatix.celine.dion.best.free.music.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.talvatix.celine.dion.best.free.music.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.talvatix.celine.dion.best.free.music.extra.TRACK_INDEX";
	private static final String EXTRA_STATE = "com.talvatix.celine.dion.best.free.music.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.talvatix.celine.dion.best.free.music.extra.PLAYER_TYPE";
	private static final String EXTRA_CURRENT_ITEM = "com.talvatix.celine.dion.best.free.music.extra.CURRENT_ITEM";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.talvatix.celine.dion.best.free.music.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.talvatix.celine.dion.best.free.music.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.talvatix.celine.dion.best.free.music.extra.ERROR_MESSAGE";

	/**
	 * The index a play request without a TRACK_INDEX extra, or an auto play, starts.
	 */
	int trackIndex;
	/**
	 * A one-shot request: autoPlay() clears it when it fires.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	/**
	 * The item the player holds; null while stopped.
	 */
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set only in onCompletion and cleared only by startTrack.
	 */
	private boolean atEnd;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, so nothing is done.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
		else if (ACTION_PAUSE.equals(action))
		{
			// Pause acts only while Playing; a pause sent during Preparing is dropped, and the
			// track starts once it is prepared.
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			if (isActive())
				stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null)
			{
				// Previous and next restart playback even when stopped or paused, because
				// startTrack does not look at the current state.
				playlist.previous();
				startTrack();
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				startTrack();
			}
		}
		// If the process is killed, the system does not recreate the service until a new intent
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Makes index the current index and plays it. A track already loaded from that index keeps
	 * playing, and resumes if paused.
	 */
	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		// The index moves first, so the playlist follows the request even when the same track
		// keeps playing.
		playlist.setCurrentIndex(index);
		// Because areSame compares urls, choosing another index that holds the same url neither
		// restarts nor reloads the track.
		if (isActive() && AudioItem.areSame(item, currentItem))
		{
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}
		}
		else
			startTrack();
	}

	/**
	 * Loads the playlist's current item into a new player and prepares it; the player starts once
	 * prepared. Asset items are read from the playlist's assets folder.
	 */
	private void startTrack()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		releasePlayer();
		// This must be worked out before currentItem is replaced; restarting the same url sends no
		// TRACK_CHANGED but still sends the now-playing text.
		boolean changed = !AudioItem.areSame(item, currentItem);
		currentItem = item;
		atEnd = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// For example, folder "music" with url "a.mp3" opens "music/a.mp3"; with no folder
				// it opens "a.mp3".
				String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					// The player does not need the descriptor after setDataSource returns, so
					// closing it here is fine.
					fd.close();
				}
			}
			else
				player.setDataSource(item.url);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// fail's stop releases the player just created and clears currentItem again, so no
			// half-set-up player is left.
			fail("Unable to play " + item.title);
			return;
		}
		// Clients receive the state, then the track change, then the title, all before preparing
		// begins.
		setState(PlaybackState.Preparing);
		if (changed)
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
		player.prepareAsync();
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	/**
	 * Stops, then reports the error, so a client that clears its title on stop still shows the
	 * message.
	 */
	private void fail(String message)
	{
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Plays the item the playlist advances to; when the list has run out, stops at its end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// advance returning false means nothing follows, so the service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			startTrack();
		else
		{
			stop();
			// The flag is set after stop, so the Stopped broadcast goes out while isAtEnd() is
			// still false.
			atEnd = true;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("Unable to play " + (currentItem != null ? currentItem.title : "") + " (error " + what + ", " + extra + ")");
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		// currentItem is null in the Stopped broadcast.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	PlaybackState state()
	{
		return state;
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The player keeps its track; the new list takes over the current state and what follows it.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = state;
		autoPlay();
	}

	/**
	 * With true, trackIndex plays as soon as there is a playlist.
	 */
	void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		autoPlay();
	}

	private void autoPlay()
	{
		if (autoPlay && playlist != null)
		{
			// The flag is cleared before play, so the request fires only once, even when play
			// returns early on an invalid index.
			autoPlay = false;
			play(trackIndex);
		}
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	String getCurrentTitle()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * Milliseconds into the track, or -1 before it is prepared.
	 */
	int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration()
	{
		// Also -1 while Preparing, since the player cannot answer before onPrepared.
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(int millis)
	{
		if (isPrepared())
		{
			player.seekTo(millis);
			// The broadcast carries the requested position, not the one the player actually lands
			// on.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	private boolean isPrepared()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/**
	 * True once a completed track left nothing to play under repeat OFF, until something plays.
	 */
	boolean isAtEnd()
	{
		return atEnd;
	}

	/**
	 * A track is preparing, playing or paused.
	 */
	boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	boolean isStreaming()
	{
		// True for REMOTE and LIVE items.
		return currentItem != null && !currentItem.isAsset();
	}

	String getPlayAction()
	{
		return ACTION_PLAY;
	}

	String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	String getStopAction()
	{
		return ACTION_STOP;
	}

	String getPrevAction()
	{
		return ACTION_PREV;
	}

	String getNextAction()
	{
		return ACTION_NEXT;
	}

	Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, repeat reports OFF and shuffle reports SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}
}
