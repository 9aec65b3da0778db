/*
 * Tests AudioCacheService and the helper services it starts, against a local HttpServer on a free
 * port. The cache service is created directly and driven through onStartCommand. The intents it
 * starts are pulled from the shadow application and handled by hand on the test thread. Results
 * are checked through the service's item map, the files on disk, and the broadcasts the shadow
 * records.
 */
package com.talvatix.celine.dion.best.free.music;

import static com.talvatix.celine.dion.best.free.music.AudioCacheService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix for action and extra names that are spelled out as strings instead of constants.
	 */
	static final String P = "com.talvatix.celine.dion.best.free.music.";
	/**
	 * The bytes aren't real audio; only the Content-Type header decides whether a download is
	 * accepted.
	 */
	static final byte[] BODY = "ID3 not really an mp3".getBytes();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests, so tests can tell whether a cached item was fetched again.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * half opens once the first half of a slow body is written; go lets the handler write the
	 * second half.
	 */
	final CountDownLatch half = new CountDownLatch(1), go = new CountDownLatch(1);
	HttpServer server;
	String url, base;
	AudioCacheService svc;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system choose a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// Paths ending in .html get an HTML type written in upper case with a charset; every
			// other path claims audio/mpeg.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "TEXT/HTML; charset=utf-8" : "audio/mpeg");
			// A slow body is declared as 65536 bytes, the two 32768-byte writes below.
			ex.sendResponseHeaders(200, slow ? 65536 : BODY.length);
			OutputStream out = ex.getResponseBody();
			if (slow)
			{
				out.write(new byte[32768]);
				out.flush();
				half.countDown();
				try
				{
					// Waits at most 5 s, so the handler finishes even if go never opens.
					go.await(5, SECONDS);
				}
				catch (InterruptedException e)
				{
				}
				out.write(new byte[32768]);
			}
			else
				out.write(BODY);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		url = base + "/song.mp3";
		svc = Robolectric.buildService(AudioCacheService.class).create().get();
		// AsyncTask background work now runs inline on the calling thread; results posted to the
		// main looper still need idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		// Releases any handler still blocked on go before the server stops.
		go.countDown();
		server.stop(0);
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent next(Class<?> service)
	{
		Intent i;
		// Discards, and so loses, started intents for other classes until one for the wanted class
		// appears. Returns null when the queue runs out.
		while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(service.getName()))
			;
		return i;
	}

	List<Intent> sent(String action)
	{
		// The shadow keeps every broadcast sent during the test, so counts are cumulative.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	void start(String action, String extra, String value, boolean flag)
	{
		// Autoplay is always requested, which the downloaded broadcast is expected to echo back.
		svc.onStartCommand(new Intent(action).putExtra(extra, value).putExtra(EXTRA_OVERWRITE, flag).putExtra(EXTRA_AUTOPLAY, true), 0, 1);
	}

	FileDownloader runDownloader()
	{
		// Throws NullPointerException if the service started no downloader. onHandleIntent runs on
		// the test thread, so the HTTP fetch is done before this returns.
		Intent d = next(FileDownloader.class);
		FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class, d).create().get();
		fd.onHandleIntent(d);
		idle();
		return fd;
	}

	@Test
	public void activityBindsCacheOnStartAndLoadsItsFile()
	{
		ShadowApplication sa = shadowOf(app);
		// Refusing the audio service bind leaves the cache service as the only connection.
		sa.declareActionUnbindable(P + "audio.action.START");
		Intent bind = new Intent(ACTION_START, null, app, AudioCacheService.class);
		sa.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class), svc.onBind(bind));
		ActivityController<Audio172409> activity = Robolectric.buildActivity(Audio172409.class).setup();
		idle();
		Intent load = next(AudioCacheLoader.class);
		// The activity asks for its saved cache file, named after the activity.
		assertEquals("Audio172409_cache.dat", load.getStringExtra(EXTRA_FILENAME));
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		// After loading, the service keeps the loaded file name in pendingSaveFileName.
		assertEquals("Audio172409_cache.dat", svc.pendingSaveFileName);
		assertEquals(1, sent(BROADCAST_LOADED).size());
		activity.stop();
		// Exactly one connection is released on stop: the cache one, since the audio bind was
		// refused.
		assertEquals(1, sa.getUnboundServiceConnections().size());
	}

	@Test
	public void downloadWritesCachedFileThenAnswersAlreadyInCache() throws Exception
	{
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		// The item is queued as soon as the command is handled, before any downloader runs.
		assertEquals(CacheItem.Status.QUEUED, svc.getStatus(url));
		runDownloader();
		String path = svc.getFilePath(url);
		assertTrue(path.startsWith(svc.getCachePath()));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(svc.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getStatus(url));
		assertEquals(path, sent(BROADCAST_DOWNLOADING).get(0).getStringExtra(EXTRA_TO_PATH));
		Intent done = sent(BROADCAST_DOWNLOADED).get(0);
		assertEquals(path, done.getStringExtra(EXTRA_TO_PATH));
		assertTrue(done.getBooleanExtra(EXTRA_AUTOPLAY, false));

		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		// A cached URL whose file still exists starts no downloader, and the server sees only the
		// first request.
		assertNull(next(FileDownloader.class));
		assertEquals(path, sent(BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA_TO_PATH));
		assertEquals(1, hits.get());
	}

	@Test
	public void htmlAnswerIsRefusedWithError()
	{
		String page = base + "/page.html";
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, page, false);
		runDownloader();
		assertEquals(CacheItem.Status.ERROR, svc.getStatus(page));
		assertFalse(svc.isCached(page));
		// A refused download leaves no file at its target path.
		assertFalse(new File(svc.getFilePath(page)).exists());
		Intent error = sent(BROADCAST_ERROR).get(0);
		assertEquals(page, error.getStringExtra(EXTRA_FILE));
		assertEquals("Unacceptable content-type.", error.getStringExtra(EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		String slow = base + "/slow.mp3";
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, slow, false);
		Intent d = next(FileDownloader.class);
		// Commands go through onStartCommand, so the IntentService's own worker thread handles
		// them, and a cancel can arrive while the download is blocked mid-body.
		FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class, d).create().get();
		// A cancel of another download is not itself a download.
		fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 1);
		// The cancel for the other URL is queued first; the download follows with start id 2.
		fd.onStartCommand(d, 0, 2);
		// Waits until the server has sent half the body, so the transfer is in progress when the
		// cancel arrives.
		assertTrue(half.await(5, SECONDS));
		fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, slow), 0, 3);
		// IntentService keeps its worker looper in a private field; it is fetched so its thread
		// can be joined.
		Looper looper = ReflectionHelpers.getField(fd, "mServiceLooper");
		// Robolectric doesn't destroy a service that stops itself, so onDestroy is called by hand
		// to quit the worker looper and let its thread end.
		if (shadowOf(fd).isStoppedBySelf())
			fd.onDestroy();
		// The server finishes the body, so the worker's blocked read returns.
		go.countDown();
		looper.getThread().join(5000);
		idle();
		assertEquals(CacheItem.Status.CANCELLED, svc.getStatus(slow));
		assertFalse(new File(svc.getFilePath(slow)).exists());
		assertFalse(new File(svc.getPartialPath(slow)).exists());
		// A cancelled download sends neither a completion nor an error broadcast.
		assertTrue(sent(BROADCAST_DOWNLOADED).isEmpty());
		assertTrue(sent(FileDownloader.ACTION_ERROR).isEmpty());
	}

	@Test
	public void downloadIsRefusedWithoutNetwork()
	{
		// No active network makes the service refuse the download: no downloader is started and no
		// item is created.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		assertNull(next(FileDownloader.class));
		assertFalse(svc.containsItem(url));
	}

	@Test
	public void deleteRemovesCachedFile()
	{
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		runDownloader();
		String path = svc.getFilePath(url);
		start(ACTION_DELETE, EXTRA_FROM_URI, url, false);
		// The delete's broadcast is posted to the main looper, so it needs a run first.
		idle();
		assertFalse(new File(path).exists());
		assertFalse(svc.isCached(url));
		// Deleting returns the item to READY rather than removing it.
		assertEquals(CacheItem.Status.READY, svc.getStatus(url));
		assertEquals(path, sent(BROADCAST_DELETED).get(0).getStringExtra(EXTRA_TO_PATH));
	}

	@Test
	public void saveThenLoadCarriesTheMapThroughAFile()
	{
		svc.setFilePath(url, "/x/song.mp3");
		svc.setCached(url, true);
		// One entry with a path, the cached flag and a progress of 4200 is built up to go through
		// the save.
		svc.setProgress(url, 4200);
		start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "t.dat", false);
		Intent save = next(AudioCacheSaver.class);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		idle();
		assertEquals(1, sent(BROADCAST_SAVED).size());
		// An empty map forces the load to restore the values from t.dat rather than from memory.
		svc.cache = new AudioCacheMap();
		start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "t.dat", false);
		Intent load = next(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		assertEquals(1, sent(BROADCAST_LOADED).size());
		assertTrue(svc.isCached(url));
		assertEquals("/x/song.mp3", svc.getFilePath(url));
		assertEquals(4200, svc.getItem(url).progress);
	}

	Intent ringtone(String file)
	{
		Intent i = new Intent(app, SetRingtoneService.class);
		// An ASSET source means the file is looked up in the app's assets, under the folder given
		// next.
		i.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("T", "", file, AudioItem.Source.ASSET));
		i.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio172409");
		i.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// The service's work runs synchronously on the test thread.
		Robolectric.buildIntentService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		return i;
	}

	@Test
	public void setRingtoneCopiesAssetAndMakesItTheDefault() throws Exception
	{
		ringtone("track1.wav");
		File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
		// The copy in the external notifications folder must be as long as the asset's available
		// byte count.
		assertEquals(app.getAssets().open("Audio172409/track1.wav").available(), copy.length());
		assertEquals(Uri.fromFile(copy).toString(),
				Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertEquals(1, sent(P + "SetRingtoneService.RINGTONE_SET").size());
	}

	@Test
	public void setRingtoneOfMissingAssetBroadcastsError()
	{
		ringtone("missing.wav");
		assertEquals(1, sent(P + "SetRingtoneService.ERROR").size());
		assertTrue(sent(P + "SetRingtoneService.RINGTONE_SET").isEmpty());
	}

	@Test
	public void overwriteOrMissingFileDownloadsAgain()
	{
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		runDownloader();
		// The overwrite flag forces a second fetch even though the file is cached.
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, true);
		runDownloader();
		assertEquals(2, hits.get());
		// The file is deleted behind the service's back; the next plain download must notice it is
		// gone and fetch it again.
		new File(svc.getFilePath(url)).delete();
		start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url, false);
		runDownloader();
		assertEquals(3, hits.get());
		assertTrue(new File(svc.getFilePath(url)).exists());
		// None of the three downloads was answered from the cache.
		assertTrue(sent(BROADCAST_ALREADY_IN_CACHE).isEmpty());
	}

	@Test
	public void statusChangesReachListenerAndBroadcast()
	{
		CacheItem.Status[] heard = new CacheItem.Status[1];
		svc.setStatusListener((key, status) -> heard[0] = status);
		svc.setStatus(url, CacheItem.Status.PLAYING);
		// Setting the same status twice sends only one broadcast, while the listener still ends up
		// with PLAYING.
		svc.setStatus(url, CacheItem.Status.PLAYING);
		assertEquals(CacheItem.Status.PLAYING, heard[0]);
		List<Intent> changes = sent(BROADCAST_STATUS_CHANGE);
		assertEquals(1, changes.size());
		// The status travels as the enum constant's name.
		assertEquals("PLAYING", changes.get(0).getStringExtra(EXTRA_STATUS));
		assertEquals(url, changes.get(0).getStringExtra(EXTRA_FILE));
	}
}
