/*
 * Runs file downloads one at a time on the IntentService worker thread. The source URI,
 * destination and options come from intent extras, and every stage is announced as a broadcast:
 * downloading, progress, downloaded, cancelled or error. onHandleIntent reads the extras and calls
 * downloadFile. downloadFile resolves a directory destination to a file name, returns an existing
 * file when overwrite is off, and otherwise holds a Wi-Fi lock while HttpFetcher writes the
 * response into the file. A cancel intent is handled in onStartCommand on the main thread, and so
 * is onDestroy; both set the cancelled flags that the worker and the current ProgressReporter
 * read.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so these fields, and the reporter's cancelled flag, are volatile to make a cancel
     * request visible to the running download.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field, not a local, so that a cancel arriving in onStartCommand can be
        // matched against the URI being downloaded.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(sourceUri != null && toPath != null) {

            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
            // Cancellation is checked first, so a cancelled run reports cancelled even if a file
            // came back. A null file means downloadFile has already broadcast an error, so nothing
            // more is sent.
            if(cancelled) {
                broadcastCancelled(sourceUri);
            }
            else if(file != null) {
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(sourceUri, file, autoplay);
            }
        }
        else {
            // Reached when either the source or the destination extra is missing; sourceUri in
            // this broadcast may itself be null.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the target file, or null after broadcasting an IOException as an error. An
     * IllegalArgumentException from an unguessable file name is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(String sourceUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if(sourceUri != null && toPath != null) {
            final WifiManager.WifiLock wifiLock;
            File file = new File(toPath);
            // For example, toPath "/sdcard/Music" that is a directory, with a source ending in
            // "/song.mp3", becomes "/sdcard/Music/song.mp3".
            if(file.isDirectory()) {
                String fileName = URLUtil.guessFileName(sourceUri, null, null);
                if(fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // With overwrite off, an existing file counts as success without any network use, and
            // onHandleIntent still broadcasts it as downloaded.
            if(!overwrite && file.exists()) {
                return file;
            }

            wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {

                if(wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often it was acquired. If acquire is unsupported, that is only
                    // logged and the download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPathAbsolute = file.getAbsolutePath();
                // Sent before the connection is opened, carrying the resolved absolute path rather
                // than the raw toPath extra.
                broadcastDownloading(sourceUri, toPathAbsolute);
                // Each download gets a fresh reporter. The field is what the cancel paths flag,
                // and the local copy is what HttpFetcher receives for this transfer.
                progressListener = new ProgressReporter(sourceUri);
                ProgressReporter listener = progressListener;
                if(sourceUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpFetcher.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
                if(connection != null) {
                    // Refuse the download if the server reports one of the unacceptable content types
                    if(unacceptableMimeTypes != null && HttpFetcher.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so the catch below broadcasts
                        // it as an error and the method returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpFetcher.downloadToFile(connection, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(sourceUri, e.getMessage());
            } finally {
                // Runs on every exit, including the early IllegalArgumentException, so the lock is
                // not left held.
                if(wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Flags both this service and the running reporter. A transfer still in progress then
        // stops broadcasting progress, and onHandleIntent reports cancelled.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is running. A non-empty URI must equal the
                // current one, and an empty string cancels nothing. For example, cancelling
                // "a.mp3" while "b.mp3" downloads is ignored, but the cancel intent is still not
                // queued.
                if(sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri))) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri);
                    stopSelf();
                }
                // A cancel is not a download: it is not queued for onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        // Every non-cancel intent goes to the IntentService queue and is later delivered to
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The ACTION_ values up to ACTION_ERROR are outgoing broadcast actions; ACTION_CANCEL is the
     * only incoming command.
     */
    public static final String ACTION_PROGRESS = "com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADING = "com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCEL = "com.talvatix.celine.dion.best.free.music.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.talvatix.celine.dion.best.free.music.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.talvatix.celine.dion.best.free.music.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.talvatix.celine.dion.best.free.music.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvatix.celine.dion.best.free.music.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY = "com.talvatix.celine.dion.best.free.music.extra.AUTOPLAY";
    /**
     * Whether or not to overwrite the file if it exists. On by default.
     */
    public static final String EXTRA_OVERWRITE = "com.talvatix.celine.dion.best.free.music.extra.OVERWRITE";

    /**
     * Extras that appear only on outgoing broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.talvatix.celine.dion.best.free.music.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.talvatix.celine.dion.best.free.music.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.talvatix.celine.dion.best.free.music.extra.ERROR_MESSAGE";

    /**
     * Adapts HttpFetcher's callbacks to progress broadcasts: addBytes keeps a running sum in
     * bytesDownloaded, and onProgress reports it.
     */
    private final class ProgressReporter implements HttpFetcher.ProgressCallback {

        private String sourceUri;
        private long bytesDownloaded;
        volatile boolean cancelled;

        ProgressReporter(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if(!cancelled) {
                broadcastProgress(sourceUri, downloadedBytes, bytesDownloaded);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            this.bytesDownloaded += bytes;
        }
    }

    /**
     * Every broadcast in this class adds CATEGORY_DEFAULT, so receivers that filter on that
     * category also match.
     */
    private void broadcastProgress(String sourceUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String sourceUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String sourceUri, File file, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Carries only the URI. From onStartCommand this is the field's value, which is null if no
     * download has started yet.
     */
    private void broadcastCancelled(String sourceUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
