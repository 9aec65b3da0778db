/*
 * Keeps a cache of downloaded audio tracks keyed by source URI, offers the CacheStore interface by
 * passing each call on to an inner cache object, and turns cache and worker events into app
 * broadcasts. Requests arrive as start intents or through the binder. Downloads, saves and loads
 * go to the separate worker services FileDownloader, AudioCacheSaver and AudioCacheLoader, which
 * report back by broadcast. The three inner receivers match those replies against the file name or
 * URI in flight and turn them into cache updates and this service's own broadcasts. The cache
 * field is shared state: a finished load replaces it whole, and onDestroy sets it to null, after
 * which getters return empty defaults and setters do nothing. A load name left in
 * pendingLoadFileName starts once a running save reports back, and the file last loaded is saved
 * again on destroy.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore itself, so bound clients can query and update items through the service
 * while it also runs downloads and persistence.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Handles replies from AudioCacheLoader; a reply counts only when its file name equals
     * loadingFileName, so replies for other or earlier loads are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or mismatched name falls through untouched, which leaves loadingFileName
                // and the loading flag as they were.
                if (filename != null && filename.equals(loadingFileName)) {
                    // Remembers the loaded file so that onDestroy saves the cache back to the same
                    // file.
                    pendingSaveFileName = filename;
                    // The whole map is replaced by the parcelled copy from the loader, so the
                    // previous map, its items and its listener are dropped here.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.talvatix.celine.dion.best.free.music.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map has no listener of its own, so one is attached again here;
                    // without it, status changes after a load would reach neither the app
                    // broadcast nor the client listener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.Status status) {
                            broadcastStatusChange(fileName, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    // Clearing loadingFileName after the broadcast lets a later load of the same
                    // file pass the duplicate guard in loadCache.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver by matching them against savingFileName. Saved,
     * cancelled and error replies all end the save the same way, and each then starts any load
     * that was waiting in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    // The load waits until the save has finished, so a load cannot replace the map
                    // while the saver may still be working on it.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader progress for each URI; replies for URIs that have no item in the cache
     * are ignored, so a download started for an item that has since gone from the map changes
     * nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.containsItem(fileUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fileUri, toPath);
                }
            }
            if ("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.containsItem(fileUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item as cached before its status moves to DOWNLOADED;
                    // downloadTrack later relies on this flag to skip the network.
                    cache.setCached(fileUri, true);
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag is passed through from the download request, so listeners
                    // of the downloaded broadcast can decide whether to start playback.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fileUri, toPath, autoplay);
                }
            } else if ("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.containsItem(fileUri)) {
                    // Cancellation only updates the item status; no broadcast is sent from here,
                    // so clients learn of it through the status-change broadcast sent by the cache
                    // listener.
                    cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.containsItem(fileUri)) {
                    cache.setStatus(fileUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is passed on with the URI; otherwise the generic error
                    // broadcast carries an empty file extra.
                    if (error != null && error.length() > 0) {
                        broadcastError(fileUri, error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand; any other action is ignored there.
     */
    public static final String ACTION_DELETE = "com.talvatix.celine.dion.best.free.music.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.talvatix.celine.dion.best.free.music.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.talvatix.celine.dion.best.free.music.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.talvatix.celine.dion.best.free.music.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.talvatix.celine.dion.best.free.music.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.talvatix.celine.dion.best.free.music.AudioCache.action.START";

    /**
     * Actions this service broadcasts, sent with CATEGORY_DEFAULT so filters that add that
     * category match them.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.talvatix.celine.dion.best.free.music.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_AUTOPLAY = "com.talvatix.celine.dion.best.free.music.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.talvatix.celine.dion.best.free.music.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.talvatix.celine.dion.best.free.music.extra.FILE";
    public static final String EXTRA_FILENAME = "com.talvatix.celine.dion.best.free.music.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.talvatix.celine.dion.best.free.music.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.talvatix.celine.dion.best.free.music.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.talvatix.celine.dion.best.free.music.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.talvatix.celine.dion.best.free.music.extra.TO_PATH";

    /**
     * Client listener, called after the status-change broadcast on every item status change.
     */
    private CacheStore.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the save or load currently running, or empty when idle; onCreate and onDestroy
     * reset both to empty, and the receivers compare worker replies against them.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Name of the last file loaded; empty means onDestroy has nothing to save.
     */
    String pendingSaveFileName = "";
    /**
     * Name of a load waiting for a running save to finish; empty means none is waiting.
     */
    String pendingLoadFileName = "";
    /**
     * Created when the service is constructed, checked again in onCreate, replaced by each
     * finished load and set to null in onDestroy.
     */
    CacheStore cache = new AudioCacheMap();
    private boolean saving;
    private boolean loading;
    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * Each CacheStore method below hands the call to cache; after onDestroy it falls back to an
     * empty item, empty string, false or NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int resourceID, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAt(key, resourceID, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(String key, String filePath) {
        if (cache != null) {
            cache.setFilePath(key, filePath);
        }
    }

    @Override
    public final void setCached(String key, boolean isCached) {
        if (cache != null) {
            cache.setCached(key, isCached);
        }
    }

    /**
     * Returns true when the track is already usable or a download was handed to FileDownloader;
     * true does not mean the download has finished. Returns false for a null or empty URI, a null
     * cache or no network.
     */
    public final boolean downloadTrack(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null ||  fromUri.length() <= 0) {
            return false;
        }
        // A cache hit also needs the file on disk: if isCached is true but the file was removed,
        // the code falls through and downloads again. With overwrite set, this check is skipped.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath, autoplay);
                return true;
            }
        }
        // Without a connection nothing changes and the item status stays as it was.
        if (NetworkChecker.isConnected()) {
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The cache directory is created before the temp path is handed out, so the downloader
            // can write into it.
            final File dirCache = new File(cache.getCachePath());
            dirCache.mkdirs();
            // The item's path is switched to a temp path before the download starts, and the
            // downloader is told to write there.
            String tempPath = cache.createTempPath(fromUri);
            cache.setFilePath(fromUri, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_OVERWRITE, false);
            // Asks the downloader to reject an HTML response, for example an error page served in
            // place of the audio file.
            ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
            unacceptableMIMETypes.add("text/html");
            intent.putStringArrayListExtra("com.talvatix.celine.dion.best.free.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
            startService(intent);
            return true;
        }
        return false;
    }

    @Override
    public final boolean containsItem(String key) {
        return cache != null ? cache.containsItem(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return cache != null ? cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getPartialPath(String fromURI) {
        return cache != null ? cache.getPartialPath(fromURI): "";
    }

    @Override
    public final String createTempPath(String fromURI) {
        return cache != null ? cache.createTempPath(fromURI) : "";
    }

    /**
     * Sends the error broadcast with an empty file extra, for replies that carry no file name or
     * message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }

    void broadcastError(String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, toPath);
        sendBroadcast(broadcast);
    }

    /**
     * Sends the status as its enum name string, so receivers must rebuild it with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    void broadcastAlreadyInCache(String fromUri, String filePath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, filePath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled saves and loads; the value goes into EXTRA_FILENAME, not EXTRA_FROM_URI.
     */
    final void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fromUri);
        sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /**
     * Hands a copy of the current map to AudioCacheSaver by parcel, so later changes to the map
     * are not part of this save. A second save of the same file while one is running is dropped by
     * the guard.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0
                || cache == null
                || filename.equals(savingFileName)
        ) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // savingFileName is set before the worker starts, so its reply can be matched by
        // AudioCacheSaverReceiver.
        saving = true;
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Starts AudioCacheLoader for the file. The result arrives later in AudioCacheLoaderReceiver,
     * which swaps the map; until then the old map stays in use. A repeat request for the file
     * already loading is ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0
                || cache == null
                || filename.equals(loadingFileName)
        ) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFileName = filename;
        startService(intent);
        // Clears the waiting load if it is the one just started, so a later save reply does not
        // start it a second time.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns false without any change when there is no network, the URI is empty or the item is
     * not marked cached. Otherwise it returns true at once, before any file deletion has finished.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0
            || !NetworkChecker.isConnected() || !cache.isCached(fromUri)
        ) return false;
        final String toPath = cache.getFilePath(fromUri);
        // An item marked cached but with no path keeps its flags unchanged and still counts as
        // success.
        if (toPath == null || toPath.length() <= 0) return true;
        File toFile = new File(toPath);
        if (toFile.exists()) {

            // Deletion runs through FileDeleter with the path as argument; the cache flags change
            // only in the callback, and only when it reports success.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean success) {
                    if (success) {
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        // On failure the item stays marked cached, and the error broadcast carries
                        // a message built from the path.
                        String error = getString(R.string.unable_to_delete_file, toPath);
                        broadcastError(fromUri, error);
                    }
                }
            }).execute(toPath);

        } else {
            // When the file is already missing, only the cache entry is reset; no deleted
            // broadcast is sent.
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }

    void broadcastError(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }

    /**
     * Each bind returns a new ServiceBinder holding this service, through which clients reach the
     * CacheStore methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On API level 33 and above the receivers are registered as not exported, so only broadcasts
     * from inside the app reach them; older levels use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sets up the map listener and the three receivers. Each receiver is registered only if its
     * field is null, so a second call does not register it twice; the matching in-flight name is
     * reset to empty.
     */
    @Override
    public void onCreate() {
        // The map is also replaced when it is the shared EMPTY_CACHE instance, so items are never
        // written into that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change is first broadcast to the app and then passed to the client
        // listener, if one is set.
        cache.setStatusListener(new CacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                broadcastStatusChange(key, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvatix.celine.dion.best.free.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Each action runs once per start request. START and SET_ITEM only make sure the service
     * exists and its receivers are registered through onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the app's default cache file, for both
            // save and load.
            if (filename == null || filename.length() == 0) {
                filename = "com.talvatix.celine.dion.best.free.music_cache.dat";
            }
            saveCache(filename);
        }  else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.talvatix.celine.dion.best.free.music_cache.dat";
            }
            loadCache(filename);
        }  else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }  else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            downloadTrack(fromUri, overwrite, autoplay);
        }  else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // work in progress must be started again by a new request.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Unregisters the receivers first, then saves the map, then detaches and drops it; the save
     * needs cache to be non-null, so it must come before cache is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Resetting savingFileName here also keeps the save below from being dropped by the
        // duplicate guard in saveCache.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves back to the file last loaded; if no load finished, the name is empty and saveCache
        // returns at once. The saver's reply is not handled, since its receiver is already gone.
        saveCache(pendingSaveFileName);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        cache = null;
    }
}
