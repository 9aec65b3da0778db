/*
 * Drives the screen and its playlist manager service together under Robolectric, checking the
 * status each manager run leaves, the broadcasts it sends, and what the screen then shows and
 * writes to the playlist file. Each test may seed the file or the preferences, starts the screen,
 * and then pumps the manager through runManager. That method handles every queued manager intent
 * in turn, including intents started while an earlier one was handled. Lifecycle calls on the
 * controller queue further intents, so a test must run the manager after them before it checks the
 * file.
 */
package com.talvatix.celine.dion.best.free.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of the manager's action and broadcast names. The trailing dot lets suffixes such as
	 * broadcast.PLAYLIST_LOADED be appended, and dropping that dot gives the name of the manager's
	 * preferences, as the restart test does.
	 */
	private static final String PM = "com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.";
	/**
	 * Titles the screen shows when it falls back to its built-in arrays instead of a saved list.
	 */
	private static final List<String> ARRAY_TITLES = List.of("Track One", "Track Two", "Track Three");
	private Application app;
	private File file;
	private ActivityController<Audio172409> controller;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The playlist file the app writes and loads; tests create, overwrite or delete it to
		// choose what a LOAD finds.
		file = new File(app.getFilesDir(), "Audio172409_playlist.json");
		AppStart.hostServices(app);
	}

	/** Saves a playlist of two remote tracks, as an earlier run could have: repeat ALL_TRACKS, the second current. */
	private void saveRemoteList() throws Exception
	{
		// The list is built and written with the app's own PlaylistExpander and PlaylistStore, so
		// the file has the format a LOAD reads.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio172409/playlist_645797_652434_172409", null);
		expander.ownerClass = Audio172409.class.getName();
		expander.repeatSetting = Playlist.RepeatMode.ALL_TRACKS;
		expander.addTracks(new String[] { "http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3" },
				new String[] { "Saved A", "Saved B" }, new String[] { "", "" }, new String[] { "remote", "remote" });
		// try-with-resources closes the stream, so the whole file is on disk before the screen
		// starts and reads it.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			Playlist playlist = expander.build();
			// Index 1 is stored so the next-start test can check that the current row survives the
			// round trip.
			playlist.setCurrentIndex(1);
			new Playlist.PlaylistStore(playlist).write(out);
		}
	}

	private void start()
	{
		controller = Robolectric.buildActivity(Audio172409.class).setup();
	}

	/** Runs the manager on each intent the app starts, delivering its broadcasts; returns the statuses. */
	private List<String> runManager()
	{
		// Each entry is the status after one handled intent, in order.
		List<String> statuses = new ArrayList<>();
		Intent intent;
		// Intents the manager starts while handling one, such as a SAVE after a LOAD, are picked
		// up by the next pass, so the list records a whole chain, e.g. FRESH then SAVED.
		while ((intent = managerIntent()) != null)
		{
			// onHandleIntent is called directly on the test thread, so each intent has finished
			// before its status is read.
			Robolectric.buildIntentService(Audio172409_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			statuses.add(status());
			// Long enough for a frame, so the rows are laid out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return statuses;
	}

	/** The next intent the app started for the manager, skipping those for other services. */
	private Intent managerIntent()
	{
		Intent intent;
		// Intents for other services are consumed and dropped here, so no later call can see them.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(Audio172409_PlaylistManager.class.getName()))
				return intent;
		return null;
	}

	private String status()
	{
		// The status the manager last recorded, as its enum name.
		return Audio172409_PlaylistManager.readStatus(app).name();
	}

	private Playlist shown()
	{
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// The adapter's own playlist object, so tests see exactly what the rows are bound to.
		return ((PlaylistAdapter) recycler.getAdapter()).playlist;
	}

	private List<String> titles(Playlist playlist)
	{
		List<String> titles = new ArrayList<>();
		for (AudioItem item : playlist.items)
			titles.add(item.title);
		return titles;
	}

	private MenuItem refreshItem()
	{
		// findItem gives null when the menu has no refresh entry, which the first-start test
		// expects.
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private String saved() throws Exception
	{
		// Throws if the file does not exist, so a missing save fails the test.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private Intent sent(String action)
	{
		// The last matching broadcast wins, so a test that ran earlier cases still reads the
		// newest one; null when none was sent.
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals(PM + "broadcast." + action))
				last = intent;
		return last;
	}

	@Test
	public void firstStartShowsTheArraysAndLeavingSavesThem() throws Exception
	{
		start();
		assertEquals(ARRAY_TITLES, titles(shown()));
		assertNull(refreshItem());
		// Nothing is written while the screen runs; pause and stop queue the save, which happens
		// only when the manager runs.
		assertFalse(file.exists());
		controller.pause().stop();
		assertEquals(List.of("SAVED"), runManager());
		assertTrue(saved().contains("Track Three"));
	}

	@Test
	public void nextStartLoadsTheSavedListWithTheSavedModes() throws Exception
	{
		saveRemoteList();
		// These modes differ from the file's ALL_TRACKS repeat, so the assertions below show that
		// the preferences win over the file.
		app.getSharedPreferences("com.talvatix.celine.dion.best.free.music.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		start();
		// The freshly loaded list is written back with the screen's modes.
		assertEquals(List.of("FRESH", "SAVED"), runManager());
		assertNotNull(sent("PLAYLIST_LOADED"));
		Playlist playlist = shown();
		assertEquals(List.of("Saved A", "Saved B"), titles(playlist));
		// The second item was saved with source remote and comes back downloadable.
		assertTrue(playlist.items.get(1).isDownloadable());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		// The current row is kept and marked.
		assertEquals(1, playlist.getCurrentIndex());
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		for (int row = 0; row < 2; row++)
			assertEquals(row == 1 ? Typeface.BOLD : Typeface.NORMAL, ((TextView) recycler.findViewHolderForAdapterPosition(row)
					.itemView.findViewById(R.id.row_title)).getTypeface().getStyle());
		// The file text is the assertion message, so a failure prints what was written.
		assertTrue(saved(), saved().contains("ONE_TRACK"));
	}

	@Test
	public void staleOrUnreadableFileFallsBackToExpandingAndSaving() throws Exception
	{
		// Each pair is the file's content and the status that a LOAD of it should report.
		String[][] cases = { { "stale", "STALE" }, { "not a playlist", "ERROR_LOADING" } };
		for (String[] c : cases)
		{
			if (c[0].equals("stale"))
			{
				saveRemoteList();
				JSONObject json = new JSONObject(saved());
				// Moves the saved timestamp back by one day and one minute, 86,460,000 ms, which
				// the test expects to be reported as STALE.
				json.put("timestamp", json.getLong("timestamp") - Duration.ofDays(1).plusMinutes(1).toMillis());
				Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
			}
			else
				Files.write(file.toPath(), c[0].getBytes("UTF-8"));
			start();
			assertEquals(c[0], List.of(c[1], "SAVED"), runManager());
			assertEquals(c[1], sent("PLAYLIST_NOT_LOADED").getStringExtra(
					"com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.STATUS"));
			assertEquals(c[0], ARRAY_TITLES, titles(shown()));
			assertTrue(c[0], saved().contains("Track Three"));
			// Tearing the screen down and draining the manager leaves no queued intent to leak
			// into the next case.
			controller.pause().stop().destroy();
			runManager();
		}
	}

	@Test
	public void refreshExpandsSavesAndRefreshesRowsWithSpinner() throws Exception
	{
		saveRemoteList();
		start();
		runManager();
		assertEquals(List.of("Saved A", "Saved B"), titles(shown()));
		MenuItem refresh = refreshItem();
		assertNotNull(refresh);
		Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
		// performIdentifierAction runs the screen's menu handler as a tap would; true means the
		// screen handled it.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		// The item's action view is the spinner; it must be gone once the expansion reports back.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		// The EXPAND run ends with the list saved, so its single status is SAVED.
		assertEquals(List.of("SAVED"), runManager());
		assertNotNull(sent("PLAYLIST_EXPANDED"));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(ARRAY_TITLES, titles(shown()));
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertTrue(saved().contains("Track Three"));

		// A failed expansion hides the spinner too.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		// With no current playlist, the next expansion reports ERROR_EXPANDING.
		Audio172409_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("ERROR_EXPANDING"), runManager());
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void restartReloadsByStatus() throws Exception
	{
		saveRemoteList();
		start();
		runManager();
		controller.pause().stop();
		assertEquals(List.of("SAVED"), runManager());
		// SAVED loads the file; one deleted meanwhile is NOT_FOUND and the arrays are expanded.
		assertTrue(file.delete());
		controller.restart().resume();
		assertEquals(List.of("NOT_FOUND", "SAVED"), runManager());
		assertEquals(ARRAY_TITLES, titles(shown()));
		// EXPANDED expands again.
		controller.pause().stop();
		runManager();
		// Setting STATUS in the manager's preferences chooses which action the restart asks for.
		app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
		controller.restart();
		// Only the queued intent's action is checked; the intent is not run.
		assertEquals(PM + "action.EXPAND", managerIntent().getAction());
	}

	@Test
	public void cancelReportsCancelledLoadingAndExpanding() throws Exception
	{
		saveRemoteList();
		start();
		// The LOAD intent the screen started, taken before any manager has run.
		Intent load = managerIntent();
		Audio172409_PlaylistManager manager = Robolectric.buildIntentService(Audio172409_PlaylistManager.class, load).create().get();
		// The cancel goes through onStartCommand, not onHandleIntent, and before the load is
		// handled, so the load must already see it.
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		assertEquals("CANCELLED_LOADING", status());
		assertEquals("CANCELLED_LOADING", sent("ERROR").getStringExtra(
				"com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.STATUS"));
		assertNull(sent("PLAYLIST_LOADED"));

		// Refresh's expansion on the cancelled manager is reported cancelled and expands nothing.
		assertTrue(((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
		// The same manager instance handles the refresh's intent, so its earlier cancel still
		// applies.
		manager.onHandleIntent(managerIntent());
		// Every broadcast is searched, because the test does not fix which action carries
		// CANCELLED_EXPANDING.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "CANCELLED_EXPANDING".equals(
				intent.getStringExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.STATUS"))));
		assertNull(sent("PLAYLIST_EXPANDED"));
	}
}
