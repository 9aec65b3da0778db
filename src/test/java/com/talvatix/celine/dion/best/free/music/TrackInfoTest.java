/*
 * Runs the screen under Robolectric, with AsyncTasks executed on the calling thread, and checks
 * the row context menu, the track info dialog, sharing and the go-to-current-track toast. Tests
 * either use the built-in arrays through start, or use startSaved to write a five-track saved
 * playlist and serve a local HTTP page, then let the manager load the playlist. Track info uses
 * two dialogs: id 3 shows progress while a MetadataLoader task reads tags or a stream's status
 * page, and id 2 then shows the result. Tag values come from ShadowMediaMetadataRetriever
 * registrations keyed by data source, which tearDown clears.
 */
package com.talvatix.celine.dion.best.free.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 9-11: track info, share and go to current track, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Port 1 on the loopback address, used as a stream the tests expect to fail.
	 */
	private static final String DEAD = "http://127.0.0.1:1/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Requests the server received for the status page; tests use it to prove that a page was
	 * fetched once or not at all.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Served to browser agents, and volatile because the server's thread reads it. By the parse
	 * test's mapping its fields are current listeners 5, online 1, peak 10, maximum 100, total 7
	 * and bitrate 128, followed by the name, which may itself contain commas.
	 */
	private volatile String page = "<html><body>5,1,10,100,7,128,Cool, Radio</body></html>";
	private HttpServer server;
	private String base;
	private Audio172409 activity;

	@After
	public void tearDown()
	{
		// Clears the shadow retriever's registrations and the file descriptor transform, so they
		// don't carry over into the next test.
		DataSource.reset();
		if (server != null)
			server.stop(0);
	}

	/** Starts the screen with its services answering their binds; runs the manager's LOAD of a saved playlist. */
	private void start()
	{
		// AsyncTask background work then runs synchronously when executed, so a single idle
		// delivers the results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppStart.hostServices(app);
		activity = Robolectric.buildActivity(Audio172409.class).setup().get();
		// Other services' intents are drained and dropped; only manager intents run, each directly
		// on the test thread.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(Audio172409_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Audio172409_PlaylistManager.class, i).create().get().onHandleIntent(i);
		idle();
	}

	/** A saved playlist: a remote file, a live stream on a local server, a missing asset, a dead stream, an asset. */
	private void startSaved() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The live track's URL is base and this is the only page served, so a hit here is the
		// app's status-page request; other paths get the server's default not-found reply.
		server.createContext("/7.html", x -> {
			hits.incrementAndGet();
			// Such servers send the stream itself unless the agent is a browser.
			byte[] body = (x.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/") ? page : "ICY 200 OK").getBytes();
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSONArray items = new JSONArray();
		// Row order is 0 remote, 1 live, 2 missing asset, 3 dead live, 4 asset; the tests address
		// rows by these indices.
		String[][] tracks = { { "Remote song", base + "song.mp3", "REMOTE" }, { "Live radio", base, "LIVE" },
				{ "Missing", "missing.wav", "ASSET" }, { "Dead radio", DEAD, "LIVE" }, { "Spoken", "track1.wav", "ASSET" } };
		for (String[] t : tracks)
			items.put(new JSONObject().put("title", t[0]).put("description", "About " + t[0]).put("url", t[1]).put("source", t[2]));
		// Written directly in the form the app stores, with the current time as the timestamp so
		// that the load does not find the list stale.
		JSONObject json = new JSONObject().put("id", "Audio172409/playlist_645797_652434_172409").put("folder", "Audio172409")
				.put("ownerClass", Audio172409.class.getName()).put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF")
				.put("items", items).put("timestamp", System.currentTimeMillis());
		// The same file name the app loads; mode 0 is MODE_PRIVATE, which replaces any earlier
		// content.
		try (OutputStream out = app.openFileOutput("Audio172409_playlist.json", 0))
		{
			out.write(json.toString().getBytes());
		}
		start();
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row: its context menu. */
	private AlertDialog rowMenu(int row)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling and idling first gives the row a view holder that can be long-pressed.
		list.scrollToPosition(row);
		idle();
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void choose(AlertDialog menu, int index)
	{
		shadowOf(menu).clickOnItem(index);
		idle();
	}

	/** "Track info" on a row: the progress dialog shows, then the track info dialog. */
	private Dialog info(int row)
	{
		// Robolectric's showDialog prepares a dialog only when it creates it; a device prepares it on every show.
		activity.removeDialog(2);
		choose(rowMenu(row), 0);
		// The newest ProgressDialog among all those shown, since earlier info calls leave older
		// ones in the list.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
				.reduce((a, b) -> b).get();
		assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
		// Because the tasks ran synchronously, the progress dialog is already removed and the info
		// dialog shows in its place.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a section, or null when the section and its heading are hidden. */
	private String section(Dialog dialog, int text, int heading)
	{
		TextView view = dialog.findViewById(text);
		// Heading and text must share visibility, so a hidden text can never leave its heading
		// showing.
		assertEquals(view.getVisibility(), dialog.findViewById(heading).getVisibility());
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void assertShown(Dialog d, String title, String artist, String album, String year, String status, String about)
	{
		assertEquals(title, ((TextView) d.findViewById(R.id.title_text)).getText().toString());
		assertEquals(artist, section(d, R.id.artist_text, R.id.artist_heading));
		assertEquals(album, section(d, R.id.album_text, R.id.album_heading));
		assertEquals(year, section(d, R.id.year_text, R.id.year_heading));
		assertEquals(status, section(d, R.id.shoutcast_text, R.id.shoutcast_heading));
		assertEquals(about, section(d, R.id.description_text, R.id.description_heading));
	}

	private void select(int id)
	{
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		idle();
	}

	private String shared()
	{
		// Each call consumes one started activity, so two shares in one test read two intents in
		// order.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void rowMenuHasTitleTrackInfoAndShare()
	{
		start();
		AlertDialog menu = rowMenu(1);
		// Without a saved list the rows are the arrays, so row 1 is Track Two.
		assertEquals("Track Two", shadowOf(menu).getTitle().toString());
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
	}

	@Test
	public void assetTrackShowsItsTagsAndHidesEmptySections()
	{
		// Every file-descriptor source maps to the key asset, so the tags below are what an asset
		// row reads.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start();
		// The tag title replaces the row title; album and status have no value, so their sections
		// are hidden.
		assertShown(info(0), "Tagged", "Singer", null, "1999", null, "Placeholder track one.");
	}

	@Test
	public void unreadableTracksStillShowTitleAndDescription() throws Exception
	{
		startSaved();
		// Row 2 names an asset that does not exist, yet its title and description still show.
		assertShown(info(2), "Missing", null, null, null, null, "About Missing");
		// The retriever throws for the remote URL, which must also leave only title and
		// description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "song.mp3"), new IllegalArgumentException());
		assertShown(info(0), "Remote song", null, null, null, null, "About Remote song");
	}

	@Test
	public void urlTrackShowsTagsReadFromTheUrl() throws Exception
	{
		startSaved();
		// Tags registered under the URL string are read when the track is opened by its URL.
		ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		assertShown(info(0), "Remote song", null, "Record", null, null, "About Remote song");
	}

	@Test
	public void liveStreamShowsTheStatusPage() throws Exception
	{
		startSaved();
		// Traced through the page: the name Cool, Radio follows the title after a blank line; 5
		// current of 7 total, peak 10, maximum 100, bitrate 128, and online 1 reads Online.
		assertShown(info(1), "Live radio\n\nCool, Radio", null, null, null,
				"Online\nListeners: 5 of 7\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps", "About Live radio");
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception
	{
		List<Runnable> pending = new ArrayList<>();
		startSaved();
		// From here tasks are only queued, so the dialog can be cancelled before any background
		// work runs.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		choose(rowMenu(1), 0);
		MetadataLoader task = activity.trackInfoTask;
		// Cancelling the progress dialog, id 3, must cancel the task behind it.
		shadowOf(activity).getDialogById(3).cancel();
		idle();
		assertTrue(task.isCancelled());
		// Running the queued work after the cancel must not fetch the page or show the info
		// dialog, and must clear trackInfoTask.
		pending.forEach(Runnable::run);
		idle();
		assertNull(activity.trackInfoTask);
		assertNull(shadowOf(activity).getDialogById(2));
		assertEquals(0, hits.get());
	}

	@Test
	public void fetchRestoredBeforeTheSavedPlaylistLoads() throws Exception
	{
		startSaved();
		// Tasks are dropped, so the fetch for row 4 is still pending when the state is saved.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		choose(rowMenu(4), 0);
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The recreated screen loads its saved playlist in the background; the restore prepares the fetch again.
		activity = Robolectric.buildActivity(Audio172409.class).setup(state).get();
		// Showing the progress dialog prepares it, which restarts the fetch for the restored row,
		// Spoken.
		activity.showDialog(3);
		idle();
		assertShown(shadowOf(activity).getDialogById(2), "Spoken", null, null, null, null, "About Spoken");
	}

	@Test
	public void preparingWithNoItemShowsAToast()
	{
		start();
		// No row was chosen, so preparing the progress dialog has no item to fetch.
		activity.showDialog(3);
		idle();
		// The dialog is not kept; a toast reports the failure instead.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromOptionsMenuAndRowMenu() throws Exception
	{
		startSaved();
		select(R.id.share);
		// From the options menu the text names the screen's title, not a track.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.Audio172409_activity_title)), shared());
		choose(rowMenu(0), 1);
		// Item 1 of row 0's menu shares the track title followed by its URL.
		assertEquals("Listening to Remote song " + base + "song.mp3", shared());
	}

	@Test
	public void goToCurrentTrackShowsItsToast()
	{
		start();
		select(R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusPageParsing()
	{
		// Worked example: the fields map in order to current 3, online 0, peak 4, maximum 50,
		// total 2 and bitrate 64. The name keeps everything after the sixth comma, commas
		// included, and upper-case tags still parse.
		StreamInfo info = StreamInfoTask.parse("<HTML><BODY>3,0,4,50,2,64,A, B, C</BODY></HTML>");
		assertArrayEquals(new int[] { 0, 3, 2, 4, 50, 64 }, new int[] { info.online, info.currentListeners, info.totalListeners,
				info.peakListeners, info.maxListeners, info.bitrate });
		assertEquals("A, B, C", info.getStreamName());
		// null for too few fields, for a field that is not a number, or for text without the html
		// and body tags.
		assertNull(StreamInfoTask.parse("<html><body>3,1,4</body></html>"));
		assertNull(StreamInfoTask.parse("<html><body>x,1,4,50,2,64,A</body></html>"));
		assertNull(StreamInfoTask.parse("3,1,4,50,2,64,A"));
	}

	@Test
	public void badStatusPageIsRecordedAndNotFetchedAgain() throws Exception
	{
		// A page that is not a status list leaves the status section hidden.
		page = "<html><body>not a status</body></html>";
		startSaved();
		assertShown(info(1), "Live radio", null, null, null, null, "About Live radio");
		// lastHtml records the live stream's URL after its page failed to parse.
		assertEquals(base, activity.lastHtml);
		info(1);
		// The second info on row 1 made no request, since its URL is already recorded.
		assertEquals(1, hits.get());
		info(3);
		// The dead stream row replaces the recorded URL with DEAD.
		assertEquals(DEAD, activity.lastHtml);
	}
}
