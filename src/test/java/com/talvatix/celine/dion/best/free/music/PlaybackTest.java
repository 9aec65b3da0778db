/*
 * Drives Audio172409 against a real AudioService, with ShadowMediaPlayer reporting the same
 * 125-second length for every source. Taps, clicks and menu actions go through the views. idle
 * hands every AudioService intent the screen starts to the service and then moves the main
 * looper's clock forward, which is how playback time and track ends are simulated. Assertions
 * compare the service's state with the controls, texts and saved preferences.
 */
package com.talvatix.celine.dion.best.free.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvatix.celine.dion.best.free.music.AudioService.PlaybackState;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * 125000 ms is 2:05 and is the length of every track.
	 */
	private static final int DURATION = 125000;
	/**
	 * A preparation delay of 0 makes every source prepare at once.
	 */
	private final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
	private Application app;
	private AudioService service;
	/** Kept here because its binder holds it weakly. */
	private Service cache;
	private Audio172409 activity;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every data source gets this one info, so all tracks share its length and any error
		// scheduled on it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.talvatix.celine.dion.best.free.music.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Starts the screen, with the playback service answering its bind when withService. */
	private void start(boolean withService)
	{
		if (withService)
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		else
			shadowOf(app).declareActionUnbindable("com.talvatix.celine.dion.best.free.music.audio.action.START");
		activity = Robolectric.buildActivity(Audio172409.class).setup().get();
		idle(0);
	}

	/** Runs the main looper for millis, after handing the started AudioService intents to it. */
	private void idle(long millis)
	{
		Intent intent;
		// Drains every started intent; those for other services are dropped, and the start id is
		// always 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
		// Advances the paused main looper by millis and runs the tasks that fall due; 0 runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		idle(0);
	}

	private void tapRow(int position)
	{
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Returns null for a row that isn't laid out; the three rows here all fit.
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		idle(0);
	}

	private Menu menu()
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private void select(int id)
	{
		menu().performIdentifierAction(id, 0);
		idle(0);
	}

	private boolean checked(int id)
	{
		// Refreshes the check marks from the current modes before one is read.
		activity.onPrepareOptionsMenu(menu());
		return menu().findItem(id).isChecked();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	private String saved(String key)
	{
		return app.getSharedPreferences("com.talvatix.celine.dion.best.free.music.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	private String playing()
	{
		return service.getCurrentItem().title;
	}

	private void assertPlaying(String title)
	{
		// The service and the title on screen must agree on the track.
		assertEquals(PlaybackState.Playing, service.state());
		assertEquals(title, playing());
		assertEquals(title, text(R.id.track_title));
	}

	@Test
	public void playButtonAndRowTapPlayAndControlsFollow()
	{
		start(true);
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertPlaying("Track One");
		tapRow(1);
		assertPlaying("Track Two");
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// The bar's maximum is the track length in ms, shown as 2:05.
		assertEquals(DURATION, bar.getMax());
		assertEquals("2:05", text(R.id.time_total));
		idle(3000);
		// Allows 100 ms of slack; 3000 ms reads as 0:03.
		assertEquals(3000, bar.getProgress(), 100);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes()
	{
		start(true);
		tapRow(0);
		idle(2000);
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, service.state());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// While paused, the current time toggles every 500 ms, hidden first.
		for (int visible : new int[] { View.INVISIBLE, View.VISIBLE, View.INVISIBLE })
		{
			idle(500);
			assertEquals(visible, visibility(R.id.time_current));
		}
		click(R.id.play);
		assertPlaying("Track One");
		// Resuming continues from about 2000 ms instead of restarting.
		assertEquals(2000, service.getPosition(), 100);
		idle(1000);
		// Once playing again, the time stays visible.
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void stopMenuItemStopsAndResetsControls()
	{
		start(true);
		tapRow(0);
		idle(2000);
		select(R.id.stop);
		assertEquals(PlaybackState.Stopped, service.state());
		// Stopping sets the progress and time back to zero and clears the title.
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void prevAndNextGoThroughTheService()
	{
		start(true);
		tapRow(0);
		click(R.id.next);
		assertPlaying("Track Two");
		click(R.id.prev);
		assertPlaying("Track One");
		// Previous from the first track wraps to the last.
		click(R.id.prev);
		assertPlaying("Track Three");
	}

	@Test
	public void prevAndNextWithoutServiceMoveTheRowOrToast() throws Exception
	{
		start(false);
		// The adapter's own playlist tracks the current row when there is no service.
		Playlist list = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		click(R.id.next);
		// Next moves the index from 0 to 1.
		assertEquals(1, list.getCurrentIndex());
		click(R.id.prev);
		click(R.id.prev);
		// Previous twice goes from 1 to 0 and then wraps to 2.
		assertEquals(2, list.getCurrentIndex());
		// A saved playlist is loaded in the background, so the new screen has none yet.
		new FileOutputStream(new File(app.getFilesDir(), "Audio172409_playlist.json")).close();
		// An empty saved playlist file exists now, and the playlist loads in the background, so
		// the new screen starts with none.
		activity = Robolectric.buildActivity(Audio172409.class).setup().get();
		// With no playlist and no service, previous only shows the error toast.
		click(R.id.prev);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		start(true);
		tapRow(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true; 60000 ms reads as 1:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		idle(0);
		assertEquals(60000, service.getPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shuffleButtonAndSubmenuSetTheMode()
	{
		start(true);
		ImageView icon = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		// The sequential-mode filter is kept so a later check can see the tint change and change
		// back.
		Object sequentialFilter = icon.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The mode is saved under PLAYLIST_MODE as the enum name.
		assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertFalse(sequentialFilter.equals(icon.getColorFilter()));
		assertTrue(checked(R.id.shuffle_mode_on));
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
		assertEquals(sequentialFilter, icon.getColorFilter());
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	@Test
	public void repeatButtonCyclesAndSubmenuSetsTheMode()
	{
		start(true);
		ImageView icon = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// Starting from OFF, each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		// Each row holds the mode, its toast text and its icon; ALL_TRACKS and OFF share an icon.
		Object[][] cycle = {
				{ Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp },
				{ Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp },
				{ Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp } };
		for (Object[] step : cycle)
		{
			click(R.id.indicator_repeat);
			assertEquals(step[0], service.getRepeatMode());
			assertEquals(step[0].toString(), saved("REPEAT_MODE"));
			assertEquals(app.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
			// The drawable is identified by the resource it was created from.
			assertEquals(step[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
		assertTrue(checked(R.id.repeat_mode_single));
	}

	@Test
	public void trackEndFollowsTheRepeatMode()
	{
		start(true);
		tapRow(1);
		// Running one full track length ends Track Two; with repeat off, the next row plays.
		idle(DURATION);
		assertPlaying("Track Three");
		// The end of the last track with repeat off stops playback, marks the end and clears the
		// title.
		idle(DURATION);
		assertEquals(PlaybackState.Stopped, service.state());
		assertTrue(service.isAtEnd());
		assertEquals("", text(R.id.track_title));
		select(R.id.repeat_mode_single);
		tapRow(2);
		// Starting a track clears the at-end state.
		assertFalse(service.isAtEnd());
		// ONE_TRACK plays Track Three again.
		idle(DURATION);
		assertPlaying("Track Three");
		select(R.id.repeat_mode_all);
		// ALL_TRACKS wraps from the last track to the first.
		idle(DURATION);
		assertPlaying("Track One");
	}

	@Test
	public void nextPreviousAndTrackEndFollowTheShuffledOrder()
	{
		start(true);
		click(R.id.indicator_shuffle);
		Playlist list = service.getPlaylist();
		// shuffledItems holds playlist indexes in play order. They double as row positions,
		// because rows follow playlist order.
		List<Integer> order = list.shuffledItems;
		tapRow(order.get(0));
		click(R.id.next);
		assertPlaying(list.getItem(order.get(1)).title);
		// A track ending also follows the shuffled order.
		idle(DURATION);
		assertPlaying(list.getItem(order.get(2)).title);
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(list.getItem(order.get(0)).title);
		// Previous from the first shuffled entry wraps to the last, order.get(2) with three
		// tracks.
		click(R.id.prev);
		assertPlaying(list.getItem(order.get(2)).title);
	}

	@Test
	public void playerErrorStopsAndShowsItsMessage()
	{
		// The error fires 1000 ms into playback, with MEDIA_ERROR_UNKNOWN as what and
		// MEDIA_ERROR_IO as extra.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		start(true);
		tapRow(0);
		idle(1000);
		assertEquals(PlaybackState.Stopped, service.state());
		// The title text is also the failure message, so a mismatch shows what was displayed.
		assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Track One"));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}
}
