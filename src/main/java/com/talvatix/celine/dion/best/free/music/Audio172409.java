/*
 * Runs a screen that shows a playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with track caching handled by a bound AudioCacheService. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so every use of audioService or cacheService must allow for null. The playlist is
 * either built at once from resource arrays or loaded or expanded by Audio172409_PlaylistManager,
 * whose results arrive as broadcasts and are handed to the service through syncServicePlaylist.
 * Shuffle and repeat modes live in a named preferences file, and scroll position and current track
 * live in the activity's own preferences.
 */
package com.talvatix.celine.dion.best.free.music;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own
 * track-click and item-menu listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio172409 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemMenuListener
{
	// Permission request result codes
	protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	protected static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	protected static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * The codes 1 to 3 serve both as permission request codes and as the pending type that
	 * requestStoragePermission switches on. 50 is an activity-result code, so onActivityResult can
	 * tell the system settings screen apart from the storage permission results.
	 */
	protected static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	// Dialog codes
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * These ids are used with showDialog and removeDialog. Preparing FETCHING_TRACK_INFO_DIALOG is
	 * what starts the metadata fetch, and TRACK_INFO_DIALOG shows the result.
	 */
	private static final int FETCHING_TRACK_INFO_DIALOG = 3;
	// Save-instance state keys
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * This key stores lastHtml across recreation, so a stream URL marked as unreadable is still
	 * skipped afterwards.
	 */
	private static final String LAST_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * This key stores progressRunning, which records that a refresh spinner was requested before
	 * the options menu existed.
	 */
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	// Preference keys
	private static final String TOGGLE_SECTION = "com.talvatix.celine.dion.best.free.music.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String POSITION_KEY = "listIndex";

	private static boolean playbackAllowed = true;
	/**
	 * Static, so every instance of this screen shares one checker; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateTask cacheStateTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. It is read live in
	 * onSaveInstanceState, reset to 0 for each new dialog, and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before FETCHING_TRACK_INFO_DIALOG is shown
	 * and cleared when a result is shown or the fetch is cancelled. It is saved as a Parcelable,
	 * so a fetch interrupted by recreation starts again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata or stream-info task. It is kept so the progress dialog's cancel and
	 * onDestroy can cancel it.
	 */
	MetadataLoader trackInfoTask;
	/**
	 * URL of the last live stream whose status page reported -1 or -3. isNewHtml compares against
	 * it so that such a stream shows the dialog without fetching again.
	 */
	volatile String lastHtml;
	/**
	 * True when a saved playlist exists. onRestart reloads or re-expands only when it is set, and
	 * it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both the playlist and the service are ready.
	 * onServiceConnected or refreshPlaylistView consumes it, whichever finds both first.
	 */
	private boolean pendingPlay;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when onCreateOptionsMenu removed it or the menu is not built
	 * yet. The spinner methods check it before swapping the action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by showRefreshSpinner only when refreshItem is still null, so onCreateOptionsMenu can
	 * show the spinner once the item exists.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist
	 * exists, since only then can the list be reloaded or re-expanded.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore pendingCheck;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when it is not listed.
	 * onCreate fills it, and sharing uses it for a fallback label.
	 */
	int activityTypeIndex = -1;
	/**
	 * The pending ringtone request. The type is 1 to 3 and the index is a playlist position; -1 in
	 * both means none is pending. It survives the permission and settings round trips and is
	 * cleared on every outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These values stand until applyThemeColors runs. Primary tints the buttons, times, title and
	 * active mode icons; secondary tints inactive mode icons.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Mirrors the playback connection. onStop clears it before unbinding, and
	 * onServiceDisconnected also clears it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set while a bind to the playback service is pending, so a second onStart or a playTrackAt
	 * call does not bind twice. onStop resets it.
	 */
	private boolean serviceStarting = false;
	// Menu options enabled
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created while the activity is built on the main thread. Metadata callbacks post through it
	 * so that dialogs are shown on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Reconciles this screen's playlist with the service's playlist each time the playback service
	 * binds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, so the activity calls it
			// directly instead of using intents for queries.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service shows a blinking current time, the same as a Paused broadcast
			// would.
			if (audioService.state() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// When the service already holds an equal list, the activity adopts the
					// service's own instance, so both share one current index and playback state.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// When the service has no list or an empty one, it is given this screen's list
					// instead.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A play request made before the bind completed is carried out now, starting from
				// the first track.
				if (pendingPlay)
				{
					playTrackAt(0);
					pendingPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. audioService keeps its reference until onDestroy, so
			// other code still checks for null rather than relying on this flag.
			serviceBound = false;
		}
	};

	/**
	 * On bind, points the shared cache service at this screen's cache file, then starts a cache
	 * reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			AudioCacheService cache = cacheService;
			// If the service has a different file waiting to be saved, this screen's file is
			// queued to load after that save. If the waiting file is this screen's own, the
			// pending load is cleared. With nothing waiting, this screen's file is loaded
			// directly.
			if ("Audio172409_cache.dat".length() > 0)
			{
				if (cache.pendingSaveFileName != null && cache.pendingSaveFileName.length() != 0)
				{
					if (!"Audio172409_cache.dat".equals(cache.pendingSaveFileName))
					{
						// Save the current cache before switching to this activity's cache
						cache.pendingLoadFileName = "Audio172409_cache.dat";
						cache.saveCache(cache.pendingSaveFileName);
					}
					else
						cache.pendingLoadFileName = "";
				}
				else
					cache.loadCache("Audio172409_cache.dat");
			}
			// The reconciliation needs a playlist. If the playlist arrives after the bind, no pass
			// is started from here.
			if (playlist != null)
			{
				cacheStateTask = new CacheStateTask();
				cacheStateTask.activity = Audio172409.this;
				cacheStateTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCheck = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. startBlinking and
	 * stopBlinking post and remove it on the BlinkTask's handler.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkOn is read before it is flipped, so the visibility alternates: for example,
				// false hides the text and the next tick shows it.
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second, but only while playing. It reposts itself only
	 * when isPlaying, so a pause ends the loop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text such as "Song (Album, Artist, 1999)" and wraps it in the listening_to
	 * string. The parentheses hold only the non-empty fields, in album, artist, year order, so
	 * artist "Band" with year "1999" and no album gives "Song (Band, 1999)".
	 */
	private String describeItem(AudioItem item)
	{
		String name;
		if (item != null)
		{
			name = item.title;
			if ((name != null) && (name.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean containsAlbum = album != null && album.length() > 0;
				boolean containsArtist = artist != null && artist.length() > 0;
				boolean containsYear = year != null && year.length() > 0;
				if (containsAlbum || containsArtist || containsYear)
				{
					StringBuilder text = new StringBuilder();
					text.append(name).append(" (");
					if (containsAlbum)
					{
						text.append(album);
						if (containsArtist)
							text.append(", ").append(artist);
						if (containsYear)
							text.append(", ").append(year);
					}
					else if (containsArtist)
					{
						text.append(artist);
						if (containsYear)
							text.append(", ").append(year);
					}
					else if (containsYear)
						text.append(year);
					text.append(")");
					name = text.toString();
				}
				// Remote items also get their URL after a space; the title is non-empty in this
				// branch, so the space is always added.
				if (item.isRemote())
				{
					if (name.length() > 0)
						name += " ";
					name += item.url;
				}
			}
			else
			{
				// Without a title, the URL stands alone. With neither a title nor a URL, the name
				// is empty, and listening_to is filled with an empty string.
				String url = item.url;
				if ((url != null) && (url.length() > 0))
					name = item.url;
				else
					name = "";
			}
		}
		else
			name = "";
		return getString(R.string.listening_to, name);
	}

	/**
	 * Sets a ringtone, notification or alarm for a playlist position once WRITE_EXTERNAL_STORAGE
	 * is held. If the permission is already held, it acts at once. Otherwise it asks, either
	 * directly or after a rationale dialog, and onRequestPermissionsResult finishes the work.
	 */
	private void requestStoragePermission(final int type, final int index)
	{
		// The pair is stored first, because both the dialog callbacks and
		// onRequestPermissionsResult read it back rather than the parameters.
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplain)
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type itself, which is why the codes
							// 1 to 3 match the cases in onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio172409.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// Types other than 1 to 3 do nothing here, but still clear the pending pair below.
			switch (type)
			{
			case PERMISSION_REQUEST_SET_RINGTONE:
				setMediaAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setMediaAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setMediaAs(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The result comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent i = new Intent("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.LOAD",
				null, this, Audio172409_PlaylistManager.class);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILENAME",
				"Audio172409_playlist.json");
		// onCreate passes a one-day age normally and 0 while track info is being restored, and
		// onRestart passes one day.
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Fills the track info fields from the item and, for live streams, from its status page.
	 * Artist, album and year are always blanked here; the metadata listener sets them afterwards.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo shoutcast)
	{
		// StreamInfo.empty() is compared by reference, as the marker for "no stream info".
		if ((shoutcast != null) && (shoutcast != StreamInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			// With a stream name, the title becomes the item title, a blank line, then the stream
			// name, joined by the platform line separator.
			if (shoutcast.getStreamName().length() > 0)
				trackInfoTitle = item.title + separator + separator + shoutcast.getStreamName();
			else
				trackInfoTitle = item.title;
			// Builds five lines: online or offline status, current and total listeners, peak
			// listeners, max listeners and bitrate, each from its own format string.
			trackInfoShoutcast = (shoutcast.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
					separator +
					getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
							shoutcast.totalListeners) +
					separator +
					getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
					separator +
					getString(R.string.metadata_bitrate, shoutcast.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the stream task callback. The task and pending item are cleared at once, and the
	 * dialog swap is posted so it runs on the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo shoutcast)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(FETCHING_TRACK_INFO_DIALOG);
					showTrackInfo(item, shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it primary. Every other mode resets
	 * the shuffle drawable and tints it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, stores it in preferences,
	 * and shows a toast only for a non-empty message. The menu passes null, so only the button
	 * toggles show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist trackList;
		// The service's list may be this same object or a different one.
		if (audioService != null)
			trackList = audioService.getPlaylist();
		else
			trackList = null;
		if (trackList != null)
		{
			trackList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list reuses this screen's shuffle order when the sizes agree, so
				// both lists play in one order. For example, 12 shuffled local items with 12
				// service items are copied, while 12 against 10 makes the service reshuffle on its
				// own.
				boolean reapplyOldShuffle = false;
				if (playlist != null)
				{
					Playlist oldTracks = playlist;
					// Reuse the old shuffle order only if it still matches the service's playlist size
					if (oldTracks != null && oldTracks.shuffledItems != null
							&& (trackList.items == null || trackList.items.size() == 0
							|| oldTracks.shuffledItems.size() == trackList.items.size()))
					{
						trackList.shuffledItems = new ArrayList<>(oldTracks.shuffledItems);
						reapplyOldShuffle = true;
					}
				}
				if (!reapplyOldShuffle)
					trackList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so loadShuffleMode, which runs on the next click or menu
		// prepare, already sees the new value.
		SharedPreferences preferences = getSharedPreferences(TOGGLE_SECTION, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. OFF, ALL_TRACKS and any other mode use the plain
	 * repeat drawable, and only ONE_TRACK and ALL_TRACKS are tinted primary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (repeatMode)
			{
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is updated first, so playback follows the new mode even when no playlist is
	 * loaded here. The stored preference is what loadRepeatMode reads back later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences preferences = getSharedPreferences(TOGGLE_SECTION, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share the one listener, so it must switch on which; the cancel listener
		// covers Back and outside touches.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		// Negative "Cancel" button using the same listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancel).create().show();
	}

	/**
	 * Shows exactly one of play or pause. Playing counts only when the service is playing this
	 * screen's playlist, so audio from another screen leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Make the Play button go away when audio is playing
		boolean realPlayState = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (realPlayState)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (realPlayState)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the URL is empty; otherwise checks whether the
	 * file exists at the path the cache service gives for that URL.
	 */
	private boolean cacheFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * True for any non-null URL other than the one last marked unreadable; null is never new.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastHtml)));
	}

	/**
	 * Explains, then opens the system page that grants WRITE_SETTINGS to this package. The answer
	 * returns through onActivityResult with code 50, which continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// ACTION_MANAGE_WRITE_SETTINGS needs a package: URI naming this app to open
					// its own toggle.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.talvatix.celine.dion.best.free.music"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens. When the service has no list, the new
		// one is simply handed over below.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.verify();
				Playlist current = playlist;
				boolean same;
				// "Same" means the activity's current list is the service's list, either the same
				// object or equal in every field, including items and shuffle order.
				if (current == serviceList)
					same = true;
				else if (current != null)
				{
					same = EqualsUtils.equal(serviceList.id, current.id)
							&& EqualsUtils.equal(serviceList.ownerClass, current.ownerClass)
							&& EqualsUtils.equal(serviceList.source, current.source)
							&& EqualsUtils.equal(serviceList.folder, current.folder)
							&& EqualsUtils.equal(serviceList.shuffleMode, current.shuffleMode)
							&& EqualsUtils.equal(serviceList.title, current.title)
							&& EqualsUtils.equal(serviceList.repeatMode, current.repeatMode)
							&& EqualsUtils.equal(serviceList.expansion, current.expansion)
							&& EqualsUtils.equal(serviceList.items, current.items)
							&& EqualsUtils.equal(serviceList.shuffledItems, current.shuffledItems);
				}
				else
					same = false;
				// When the service holds a different list, the new list takes over the service's
				// current track, so loading a fresh copy does not lose the track being played.
				if (!same)
				{
					// A service list that is not the same playlist belongs to other content, so it
					// is left untouched and the new list is not handed over.
					if (!serviceList.isSameAs(newPlaylist))
						return;
					int index = serviceList.getCurrentIndex();
					// The service's own index is trusted only if the item at that index is the
					// item the service is actually on. Otherwise the search below starts from -1.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++)
								{
									if (currentItem.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							// When no item is equal, the match falls back to the URL, ignoring
							// case. For example, a service playing "A.mp3" matches item 5 with URL
							// "a.mp3", and item 5 becomes current.
							if (index == -1)
							{
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null)
								{
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++)
									{
										if (url.equalsIgnoreCase(newPlaylist.items.get(n).url))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// If nothing matched, index stays -1, and the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's live state, so views built from the new list show the right
				// play or pause status.
				newPlaylist.playbackState = audioService.state();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * One Toast object is reused, so rapid toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The parameter shadows the field. -1 means no text color was given: the toolbar theme's
	 * primary text color is used when a theme is set, and the current primary is kept otherwise.
	 */
	private void applyThemeColors(int secondaryColor)
	{
		if (secondaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			primaryColor = secondaryColor;
		// Secondary starts equal to primary and is replaced by the toolbar theme's secondary text
		// color derived from primary, when such a theme exists.
		this.secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor);
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);
		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}

	// Set the current item as a ringtone, notification or alarm
	private void setMediaAs(int index, int type)
	{
		// Checks, in order, for mounted storage, a playlist, a valid index, a non-live item and,
		// for ringtones, telephony. Each failure shows its own long toast. Only an item that
		// passes all the checks goes to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					// Live streams have no file, so they cannot become a ringtone.
					if (selectedItem.source.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Devices without a phone radio cannot take a ringtone, though
						// notifications and alarms are still allowed.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Set the item in a background service
						Intent i = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the type go to the service.
						// SetRingtoneReceiver is registered in onStart for its broadcasts.
						i.putExtra("com.talvatix.celine.dion.best.free.music.SetRingtoneService.AUDIO_ITEM", selectedItem);
						i.putExtra("com.talvatix.celine.dion.best.free.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.talvatix.celine.dion.best.free.music.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Makes a position current, hands this screen's list to the service and sends the play action
	 * with the track index. If the service is not bound yet, it binds with the same intent, and
	 * the connection callback updates the views.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The item is taken from the adapter's list. A null adapter or list means nothing plays,
		// though the current index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.talvatix.celine.dion.best.free.music.extra.TRACK_INDEX", position);
			startService(i);
			// Dropping the cached title view makes the next updateSeekBar set the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	// Return the name of a label associated with a ringtone type
	private String getTypeLabel(int type)
	{
		// Only the three RingtoneManager types have labels; any other type throws, and the callers
		// pass only these three.
		String label;
		if (type == RingtoneManager.TYPE_RINGTONE)
			label = getString(R.string.ringtone);
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
			label = getString(R.string.notification_sound);
		else if (type == RingtoneManager.TYPE_ALARM)
			label = getString(R.string.alarm_sound);
		else
			throw new IllegalArgumentException("Invalid type: " + type);
		return label;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it as JSON. The
	 * PLAYLIST_EXPANDED broadcast delivers the result and hides the spinner.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio172409_PlaylistManager.class);
		// The shell carries the playlist id, the current modes and the owner class; the manager
		// fills in the tracks from the array ids.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio172409/playlist_645797_652434_172409";
		expander.source = Playlist.SourceType.AUTOMATIC;
		expander.shuffleSetting = loadShuffleMode();
		expander.repeatSetting = loadRepeatMode();
		expander.ownerClass = getClass().getName();
		// The manager reads the playlist it works on from this static slot, so it must be set
		// before the service is started.
		Audio172409_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio172409_track_files);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio172409_track_titles);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio172409_track_descriptions);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio172409_track_types);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILENAME",
				"Audio172409_playlist.json");
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// If the menu is not built yet, this only marks progressRunning, and onCreateOptionsMenu
		// shows the spinner later.
		showRefreshSpinner();
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved in state and read
	 * when broadcasts arrive.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Creates the adapter the first time and swaps its list afterwards. It then scrolls to the
	 * position saved by savePlaylistState and carries out a pending play when the service is
	 * ready.
	 */
	protected void refreshPlaylistView()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// The position comes from the activity's own preferences and defaults to the top.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int position = preferences.getInt(POSITION_KEY, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}
			// A pending play starts track 0 only if the service has reached its end, or is paused
			// on another playlist.
			if (pendingPlay && playlist != null && audioService != null)
			{
				boolean bound = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isAtEnd() || (audioService.isPaused() && !bound))
					playTrackAt(0);
				pendingPlay = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that the enum does not have.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(TOGGLE_SECTION, Context.MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		// getString returns either a name or the default, so this fallback chain runs only when
		// the preferences object is null.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(TOGGLE_SECTION, Context.MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Records the first fully visible row, with 0 when none is fully visible, and the playlist's
	 * state and current index. It writes nothing at all before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(POSITION_KEY, position);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's list is the same playlist as this screen's. Most controls and
	 * every service broadcast are gated on this.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, WRITE_SETTINGS was granted at install time; from 23 on, it must be granted on
	 * the system settings page.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Devices whose phone type is PHONE_TYPE_NONE, such as Wi-Fi-only tablets, report no
		// telephony. A missing manager is treated as having telephony.
		if (telephony != null)
			result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. Without the item, it only records
	 * the wish in progressRunning.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			BlinkTask task = blinkTask;
			// Cancels any scheduled tick and forces the time visible, so it is never left hidden
			// mid-blink.
			task.handler.removeCallbacks(task.runnable);
			task.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		progressRunning = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on each call, since onStop nulls the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Seeking is enabled only while the service plays this playlist; otherwise the bar is
			// greyed out.
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isActive())
				{
					// The bar's range is the duration in milliseconds, the same unit as the
					// positions and as TimeFormat.format.
					seekBar.setMax(audioService.getDuration());
					// Sets the title only when the view reference was cleared, for example by
					// playTrackAt or onStop.
					if (trackTitleView == null)
						setTrackTitle(audioService.getCurrentTitle());
					int positionMillis = audioService.getPosition();
					if (positionMillis != -1)
					{
						seekBar.setProgress(positionMillis);
						setCurrentTimeText(TimeFormat.format(positionMillis));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int durationMillis = audioService.getDuration();
					if (durationMillis != -1)
						setTotalTimeText(TimeFormat.format(durationMillis));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				// The listener is installed again on each call and replaces the previous one. Only
				// user drags seek, and only when this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Shows 0:00 even when the seek bar cannot be found.
	 */
	private void resetSeekBarAndTime()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Hands the current playlist object to the manager's static slot, then asks the manager to
	 * write it to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.action.SAVE",
				null, this, Audio172409_PlaylistManager.class);
		i.putExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.FILENAME",
				"Audio172409_playlist.json");
		Audio172409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * The running flag stops a second post while ticks are already scheduled.
	 */
	private void startBlinking()
	{
		if (blinkTask != null)
		{
			BlinkTask task = blinkTask;
			if (!task.running)
			{
				task.handler.postDelayed(task.runnable, task.interval);
				task.running = true;
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position >= 0)
			playTrackAt(position);
	}

	/**
	 * Each menu item's group id encodes the action and its item id carries the playlist position,
	 * which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and appears only when the position has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setMediaAs.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * "material" is passed to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On returning from the write settings page, the ringtone flow goes on to the storage
	 * permission if the grant was given, and the pending pair is dropped if not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				// Both values must still be set; a cancel or an earlier result would have reset
				// them to -1.
				if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands over this playlist and starts from its current index. Pause and stop send the
	 * service's own actions. Prev and next move the service when it plays this list, and move only
	 * the local index otherwise.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.talvatix.celine.dion.best.free.music.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					// Player type 0 is sent with every play from this screen, as in onStart's bind
					// intent.
					i.putExtra("com.talvatix.celine.dion.best.free.music.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					// Nothing is playing from this list, so only the highlighted current item
					// moves.
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes, using the stored mode, not the playlist's
				// field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the action for a context item. The group picks the action and the item id is the
	 * playlist position; -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							// describeItem always wraps its text in listening_to, so the
							// activity-label fallback applies only if that string can format to
							// nothing.
							String message = describeItem(selected);
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										ActivityLabels.getLabel(this, activityTypeIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						pendingItem = selected;
						showDialog(FETCHING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Groups 11 and 12 download a non-live, downloadable track, with autoplay on or off.
			// Without a bound cache service, a DOWNLOAD intent starts the service instead.
			case 11:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive())
					{
						if (cacheService != null)
							cacheService.downloadTrack(selected.url, false, true);
						else
						{
							Intent intent = new Intent("com.talvatix.celine.dion.best.free.music.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.FROM_URI", selected.url);
							intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive())
					{
						if (cacheService != null)
							cacheService.downloadTrack(selected.url, false, false);
						else
						{
							Intent intent = new Intent("com.talvatix.celine.dion.best.free.music.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.FROM_URI", selected.url);
							intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						AudioCacheService service = cacheService;
						String url = selected.url;
						if (service.cache != null && url != null && url.length() > 0)
						{
							CacheItem.Status status = service.cache.getStatus(url);
							// Cancelling goes to FileDownloader, and only for a track whose cache
							// status is DOWNLOADING.
							if (status == CacheItem.Status.DOWNLOADING)
							{
								Intent intent = new Intent("com.talvatix.celine.dion.best.free.music.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.FROM_URI", url);
								service.startService(intent);
							}
						}
					}
				}
				break;
			// Groups 14 and 15 both just play the position.
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			// Pause and stop act only when this position is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed;
					// For the playing track, this seeks to 0 and also clears the stored progress.
					// For any other track, it clears only the cache service's stored progress, so
					// nothing changes when that service is unbound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUrl(position), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUrl(position), 0);
						changed = true;
					}
					else
						changed = false;
					if (changed)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						if (cacheService != null)
							cacheService.deleteItem(selected.url);
						else
						{
							Intent intent = new Intent("com.talvatix.celine.dion.best.free.music.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvatix.celine.dion.best.free.music.extra.FROM_URI", selected.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio172409_activity_title);
		// Assign button listeners
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the music controls layout. With NO_ID, the inflated view
			// keeps the id from that layout rather than taking the stub's.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// Matches the full class name against each array entry prefixed with the package name. For
		// example, an entry "Audio172409" matches this class, and its index is stored.
		if (activityTypeIndex == -1)
		{
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String myClass = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int found = -1;
			for (int i = 0; i < activityClasses.length; ++i)
			{
				if (myClass.equals(packagePrefix + activityClasses[i]))
				{
					found = i;
					break;
				}
			}
			activityTypeIndex = found;
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A pending fetch or an open info dialog means track info must be rebuilt, which
			// affects the playlist load age below.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			// These three flags restore the refresh menu and spinner state, since the manager may
			// still be working.
			progressRunning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
			restoringTrackInfo = false;
		// Any pending play from before recreation is discarded.
		pendingPlay = false;
		// Only when the manager is not already expanding does the screen start its own load or
		// build.
		if (!Audio172409_PlaylistManager.isExpanding(this))
		{
			// A saved playlist is loaded asynchronously, and the refresh item is shown so the list
			// can be rebuilt later.
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// Don't let a cached playlist expire while track info is being restored
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? Audio172409_PlaylistManager.ONE_DAY_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio172409/playlist_645797_652434_172409";
				// With no saved file, the list is built right away from resource arrays in
				// deferred expansion state, so the screen shows tracks without waiting for the
				// manager.
				expander.expansion = Playlist.PlaylistExpander.ExpansionState.DEFERRED;
				Resources resources = getResources();
				expander.addTracks(resources.getStringArray(R.array.Audio172409_track_files),
						resources.getStringArray(R.array.Audio172409_track_titles),
						resources.getStringArray(R.array.Audio172409_track_descriptions),
						resources.getStringArray(R.array.Audio172409_track_types));
				expander.source = Playlist.SourceType.AUTOMATIC;
				expander.shuffleSetting = loadShuffleMode();
				expander.repeatSetting = loadRepeatMode();
				expander.ownerClass = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during an expansion, the flags are computed here, because no saved
			// state exists to restore them.
			if (savedInstanceState == null)
				needsRefresh = playlistExpandable = Playlist.hasSaved(this);
			if (Audio172409_PlaylistManager.isLoadingOrExpanding(this))
				showRefreshSpinner();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// text color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the info dialog around an inflated layout kept in trackInfoView, which
	 * onPrepareDialog fills in, and builds the progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				result = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Both closing paths clear the flag, so the dialog is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case FETCHING_TRACK_INFO_DIALOG:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no task running, for example a live stream already marked
						// unreadable, cancelling only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(FETCHING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, sharing is forced into the action bar with its own icon.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		// Without a saved playlist, there is nothing to reload, so the refresh item is removed.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; unbinding already happened in onStop.
		audioService = null;
	}

	/**
	 * Share builds its text from the live service track or the local current item. Refresh saves
	 * the view state and then re-expands. Items that return false fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getCurrentTitle();
					// The no_track placeholder is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeItem(playlist.getCurrentItem());
				// If both sources give nothing, the activity label fills the listening_to text.
				if (message.length() == 0)
					message = getString(R.string.listening_to,
							ActivityLabels.getLabel(this, activityTypeIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				result = true;
				break;
			// The shuffle items return false, so the superclass also sees them after the mode is
			// set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			// Repeat changes from the menu need a loaded playlist, unlike the repeat button.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
					result = false;
				break;
			// This screen has no current-track jump and always reports that there is no current
			// track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and current track are saved on every pause, not only when the screen
		// stops.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, shows each field's heading, divider line and text only when its text is
	 * non-empty. For the progress dialog, it starts the right fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description repeat the same show-or-hide
				// pattern over three views each.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog lays out its text;
							// scrolling before layout would have nothing to scroll.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
		case FETCHING_TRACK_INFO_DIALOG:
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams query their status page, while other items read tag metadata from
				// an asset or a URL.
				if (item.source.isLive())
				{
					// Live online stream
					if (isNewHtml(item.url))
					{
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.OnStreamInfoListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								// Called with the parsed status, and it shows the dialog through
								// the handler.
								showTrackInfoDialog(item, info);
							}

							@Override
							public void onContent(String url, int code)
							{
								// A status page that could not be read (-1) or is not of the
								// expected form (-3) is not fetched again.
								switch (code)
								{
								case -1:
								case -3:
									lastHtml = url;
									break;
								default:
									break;
								}
							}
						});
						// The task is kept so cancelling the progress dialog can stop it.
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
					else
						showTrackInfoDialog(item, StreamInfo.empty());
				}
				else
				{
					// The metadata listener shows the item's own info first, then overrides the
					// title when one is found, and always takes the artist, album and year.
					pendingItem = item;
					MetadataLoader.OnMetadataListener listener = new MetadataLoader.OnMetadataListener()
					{
						@Override
						public void onMetadataLoaded(final String title, final String artist, final String album,
								final String year)
						{
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(FETCHING_TRACK_INFO_DIALOG);
										showTrackInfo(item, StreamInfo.empty());
										if (title != null && title.length() > 0)
											trackInfoTitle = title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							String url = item.url;
							// A fetch restored with the activity can run before the saved playlist
							// has loaded; the playlist's folder is this screen's name, as in its id.
							String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
							// Assets sit under the playlist folder when there is one. For example,
							// folder "Audio172409" and url "t1.mp3" give "Audio172409/t1.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// If the asset cannot be opened, the dialog still opens with the
							// item's own title and description.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(FETCHING_TRACK_INFO_DIALOG);
										showTrackInfo(item, StreamInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						// Items that are not assets have their tags read from the URL.
						UrlMetadataTask task = new UrlMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			}
			else if (handler != null)
			{
				// A missing pending item closes the progress dialog and reports that no info is
				// available.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(FETCHING_TRACK_INFO_DIALOG);
						Toast.makeText(Audio172409.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu always reflects the
	 * preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (loadRepeatMode())
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a ringtone request with the index saved before the prompt. The pending pair is
	 * cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only screens with a saved playlist refresh on restart: an expanded list is rebuilt, and
		// a saved one is reloaded if it is older than a day.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio172409_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(Audio172409_PlaylistManager.ONE_DAY_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marked when the instance is kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// A pending fetch is saved only when there is one, so onCreate can tell a restore from a
		// fresh start by a null parcelable.
		if (pendingItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		savedInstanceState.putString(LAST_HTML_KEY, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the open dialog at save time; a closed dialog keeps the
		// last stored value.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_KEY, progressRunning);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, needsRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind is skipped while a previous one is pending, and playTrackAt uses the same flag.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent i = new Intent("com.talvatix.celine.dion.best.free.music.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.talvatix.celine.dion.best.free.music.extra.PLAYER_TYPE", 0);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection callback picks this screen's cache file and starts the
		// reconciliation pass.
		if (!cacheBound)
			bindService(new Intent("com.talvatix.celine.dion.best.free.music.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next start registers again.
		if (audioReceiver == null)
		{
			// Listen for music service broadcasts
			IntentFilter filter = new IntentFilter("com.talvatix.celine.dion.best.free.music.broadcast.STATE_CHANGED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			// Listen for set ringtone results
			IntentFilter filter = new IntentFilter("com.talvatix.celine.dion.best.free.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talvatix.celine.dion.best.free.music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			// Listen for playlist manager messages
			IntentFilter filter = new IntentFilter(
					"com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the seek bar at once, from the previous binding when one is still held.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already writing or expanding it.
		if (playlist != null && !Audio172409_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The pass reads activity fields in the background, so it is stopped before the services
		// are unbound.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressRunning.
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color: the control bar background is left as it is, but text colors
		// are still applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces this screen's list and
	 * is synced with the service. A missing saved file triggers an expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// holds no list or holds this screen's previous list.
				boolean bound = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist loaded = Audio172409_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// The stored modes override those read from the file, so preferences always
					// win.
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// The sync runs before the adapter refresh, so the current track is already
					// set when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back at once, with the modes just applied.
					savePlaylist();
					if (bound)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.state() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same as the loaded case, except that the list is not saved here, because the
				// expand intent asked the manager to save it.
				boolean bound = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist loaded = Audio172409_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (bound)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.talvatix.celine.dion.best.free.music.Audio172409.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				final String status = intent.getStringExtra("com.talvatix.celine.dion.best.free.music.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expansion error stops the spinner. Enum.valueOf throws for a status
					// name that the enum does not have.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Handles play/pause/stop broadcasts received from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			final String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.talvatix.celine.dion.best.free.music.broadcast.STATE_CHANGED".equals(action))
				{
					String stateAction = intent.getStringExtra("com.talvatix.celine.dion.best.free.music.extra.STATE");
					// Maps each service state to the title, play or pause buttons, blinking and
					// seek bar, then redraws the rows so they show the new state.
					switch (AudioService.PlaybackState.valueOf(stateAction))
					{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getCurrentTitle());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBarAndTime();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop, the title is blanked, except when it already shows the
							// no_track placeholder.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.talvatix.celine.dion.best.free.music.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						final int position = intent.getIntExtra("com.talvatix.celine.dion.best.free.music.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.talvatix.celine.dion.best.free.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text shows the no_track placeholder. Non-empty text is blanked if the
					// service is already stopped and the title is not the placeholder.
					String text = intent.getStringExtra("com.talvatix.celine.dion.best.free.music.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.state() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					else
						text = getString(R.string.no_track);
					setTrackTitle(text);
				}
				else if ("com.talvatix.celine.dion.best.free.music.broadcast.ERROR".equals(action))
				{
					// Error messages from the service replace the track title.
					final String message = intent.getStringExtra("com.talvatix.celine.dion.best.free.music.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist's tracks in line with the storage and the player
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute, and read from the background thread in
		 * doInBackground.
		 */
		Audio172409 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Becomes true when any cache entry is changed, so onPostExecute redraws only when
			// needed.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean checkStorage;
				String state = Environment.getExternalStorageState();
				// checkStorage is true when storage is mounted, even read-only. When it is false,
				// every kept item is marked uncached, since its file cannot be checked.
				if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
					checkStorage = false;
				else
					checkStorage = true;
				// Queued downloads are resumed only while the network is up.
				boolean checkNetwork = NetworkChecker.isNetworkAvailable();
				if (activity.audioService != null)
				{
					// Only when the service plays this list can an item be marked as the live
					// current track.
					boolean localPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (localPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent;
							// URLs are compared after normalizing and ignoring case, so small
							// differences in form do not hide the current track.
							if (currentItem != null && item.url != null && currentItem.url != null)
								isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							else
								isCurrent = false;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A kept item whose file is missing, or cannot be checked, loses
								// its cached mark.
								if (cacheItem.keep && (!checkStorage || !activity.cacheFileExists(url)))
								{
									activity.cacheService.setCached(url, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (checkNetwork && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
										activity.cacheService.downloadTrack(item.url, false, false);
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!localPlaylist || !isCurrent))
								{
									// A playing or streaming mark on any track other than the
									// service's current one is reset to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: streaming or playing
							// while active, and paused when paused.
							if (localPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the kept-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).keep
									&& (!checkStorage || !activity.cacheFileExists(url)))
							{
								activity.cacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed as a Boolean, because the raw AsyncTask returns Object.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a pass that finished uncancelled and changed something.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
