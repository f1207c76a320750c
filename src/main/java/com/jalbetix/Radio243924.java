/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending intents to
 * AudioService, which it binds in onStart and unbinds in onStop. The list comes either straight
 * from resource arrays or from Radio243924_PlaylistManager, which loads or expands it in the
 * background and answers through local broadcasts handled by PlaylistManagerReceiver. The activity
 * and the service share one Playlist object when both hold the same list, so index, shuffle and
 * repeat changes apply to both. Context-menu actions set ringtones after a two-stage permission
 * check, share text, drive the cache service, or open a track-info dialog whose data is fetched by
 * an async task.
 */
package com.jalbetix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track click and
 * context-menu listener; the adapter calls onTrackSelected and onCreateTrackContextMenu with
 * playlist positions.
 */
public class Radio243924 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * One checker shared by every instance, consulted only by isParentReachable.
	 */
	private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_PREFERENCES = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; the "getting"
	 * dialog starts the fetch and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Key in this activity's own preferences for the first fully visible row, written by
	 * savePosition and read back by refreshList to restore the scroll.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Keys from here on are bundle keys written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Key under which refreshInProgress, the pending refresh animation flag, is saved and
	 * restored.
	 */
	private static final String PLAY_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Permission request codes equal the ringtone menu types 1 to 3, because the type itself is
	 * passed to requestPermissions as the request code and comes back in
	 * onRequestPermissionsResult.
	 */
	private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;
	private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
	private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
	/**
	 * Keys in the shared audio preferences file; values are enum names, so they must match a
	 * ShuffleMode or RepeatMode constant when read back.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean enabledByDefault = true;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate resolves it from AppInfo.
	 */
	int stationId = -1;
	/**
	 * Menu type (1 to 3) and playlist position of a ringtone request waiting on a permission
	 * dialog or screen; every completion or cancel path resets both to -1.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new status message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/** Mostly opaque white, used until a toolbar color is known. */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarIconColor = 0xDFFFFFFF;

	/**
	 * Filled in from the binder on connection and cleared in onDestroy; most uses check it for
	 * null because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBindRequested is set before bindService so onStart and playTrack do not bind twice;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private TextView timeCurrentView; // The TextView for the current audio playback time
	/**
	 * Toggled on every blink tick to decide whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Compared with a live stream's uri by isNewHtml; when they are equal the stream metadata
	 * fetch is skipped and empty info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and may touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	private int lastRotation = -1;
	/**
	 * Track whose info is being fetched; saved to the bundle so a recreated activity knows a fetch
	 * was in progress, and cleared when the result or a cancel arrives.
	 */
	AudioItem pendingTrack;
	private Playlist playlist;
	/**
	 * Index from the AutoPlayTrack extra, or -1; whichever of onServiceConnected and refreshList
	 * first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch not started from a notification; requests playing track 0 once,
	 * and is cleared after the first attempt whether or not playback started.
	 */
	private boolean autoPlayPending;
	/**
	 * needRefreshAction keeps the refresh menu item; refreshInProgress records an animation
	 * request made before that item existed.
	 */
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * True when the track resources need expanding by the playlist manager rather than being built
	 * directly.
	 */
	private boolean playlistExpandable;
	private Radio243924.CacheSyncTask cacheSyncTask;
	private AudioCacheController cacheController;
	/**
	 * Scroll offset of the info dialog, saved on rotation and reapplied after its text is laid
	 * out.
	 */
	int trackInfoScrollY;
	private boolean cacheServiceBound;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text shown by the info dialog; an empty or null field hides that section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open; cleared by its OK button or cancel, and it gates
	 * refilling in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Connection for AudioService: on connect it refreshes the controls, reconciles playlists and
	 * then runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the cast assumes AudioService always
			// returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A service already paused on this list resumes the blinking time display that marks
			// the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Prepare the audio service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same as ours, the
				// activity adopts the service's object so both see one current index; otherwise
				// the activity's list is handed to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track requested through the AutoPlayTrack extra takes priority over the
				// default autoplay of track 0. Both flags are cleared so only one play request
				// goes out, and it starts only when the service is stopped, or paused on another list.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// Default autoplay of track 0 on a fresh launch, following the same idle rule as
				// the explicit track above.
				if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service selects the shared cache file first and then merges this
			// activity's own cache file into it, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio243924_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheController is dropped with the binding so it is not used against a gone service.
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkRunner blinker = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the flag, so visibility alternates and two ticks make one full
				// blink.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position every 1000 ms while it is playing; once isPlaying is false it
	 * stops reposting itself, and refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means no position is known, shown as "0:00"; the seek bar
					// still receives -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Posted on the seek bar when one exists, otherwise on the time view below.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Path without a seek bar: only the time text is updated.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a shareable uri is appended after a space; the result is wrapped in
	 * the listening_to string, or "" when nothing was found.
	 */
	private String describeTrack(AudioItem track) {
		String result = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis part lists, in order, whichever of artist, album and year are
				// non-empty, comma-separated; with only album and year it is "(Album, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				// Only a shareable uri is appended to a titled track; the untitled branch below
				// uses the uri whether or not it is shareable.
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					result = title + track.uri;
				} else {
					result = title;
				}
			} else {
				String uri = track.uri;

				if (uri != null && uri.length() > 0) {
					result = track.uri;
				}
			}
		}

		// An empty result yields "" rather than an empty "listening to" sentence, so callers can
		// test length() and fall back to the station name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// No menu is built for a missing playlist or out-of-range position, so
		// onContextItemSelected only receives valid positions from this menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
			// sound, 4 share) and the item id carries the playlist position; onContextItemSelected
			// decodes both.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report telephony, matching the check in
		// setRingtone.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Function to check if we need to request a permission to allow saving the specified ringtone type.
	 * If permission is needed, requests it and exits without setting the ringtone. Else just sets ringtone.
	 * @param type Ringtone type
	 * @param position Audio position
	 */
	private void requestRingtoneSet(int type, int position) {
		// Stored before any dialog so the async callbacks (dialog buttons, permission result,
		// settings screen return) know which track and type to apply.
		permissionRequestType = type;
		permissionRequestPosition = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when Android says the user has denied before;
			// otherwise the request goes straight out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an alert dialog and wait for response
				showOptionsDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// The menu type doubles as the request code, so
									// onRequestPermissionsResult maps 1, 2 and 3 back to a
									// ringtone type.
									ActivityCompat.requestPermissions(Radio243924.this, new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									// Declining or dismissing abandons the request, so a later
									// permission result cannot apply an old position.
									permissionRequestType = -1;
									permissionRequestPosition = -1;
									break;
								}
								default: {
									permissionRequestType = -1;
									permissionRequestPosition = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestType = -1;
							permissionRequestPosition = -1;
						}
					});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Menu types map to setRingtone types 1, 2 and 4; menu type 3 (alarm) becomes 4, the
			// only values getRingtoneTypeName accepts.
			switch (type) {
			case 1: {
				setRingtone(position, 1);
				break;
			}
			case 2: {
				setRingtone(position, 2);
				break;
			}
			case 3: {
				setRingtone(position, 4);
				break;
			}
			}

			permissionRequestType = -1;
			permissionRequestPosition = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen: if access is now granted the saved request is
		// replayed, which may still prompt for storage permission; otherwise it is dropped.
		if (requestCode == REQUEST_PREFERENCES) {
			// Check for permission to modify the system settings so we can write ringtone files
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestPosition != -1) {
					requestRingtoneSet(permissionRequestType, permissionRequestPosition);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service before the intent; previous and next go through
		// the service only when it is playing this list, otherwise they just move the local index
		// and redraw the rows.
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the list's current index, or 0 when there is no playlist.
				intent.putExtra("com.jalbetix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist also proves audioService is non-null, so the intent below can
			// use it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; with no playlist the current
			// mode counts as OFF, so the first press selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243924_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is checked under the "material" key through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Convenience function to return localized name of ringtone type.
	 * @param type Ringtone type
	 * @return Ringtone type name
	 */
	private String getRingtoneTypeName(int type) {
		// Accepts only setRingtone types 1, 2 and 4; any other value, including menu type 3,
		// throws IllegalArgumentException.
		switch (type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist describing this station as the manager's current playlist, then asks the
	 * manager service to expand it from the resource arrays and save it; the result comes back as
	 * a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalbetix.Radio243924.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio243924_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio243924/radio_playlist_859611_700909_243924";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The manager reads the current playlist from this static slot, so it must be set before
		// startService.
		Radio243924_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243924_track_files);
		intent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243924_track_titles);
		intent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243924_track_descriptions);
		intent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243924_track_types);
		intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243924_playlist.json");
		intent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner, or records it for onCreateOptionsMenu when the menu item
		// does not exist yet.
		updateRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved playlist file with the given age limit; callers pass
	 * 86400000 ms (24 hours) or 0. The answer is a PLAYLIST_LOADED broadcast, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.jalbetix.Radio243924.PlaylistManager.action.LOAD", null, this,
			Radio243924_PlaylistManager.class);
		intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243924_playlist.json");
		intent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 carries no playlist position, so the item is left to the base class.
		int itemId = menuItem.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// Groups 11 to 19 are not added by onCreateTrackContextMenu; they arrive with the same
		// convention of the playlist position as item id.
		switch (groupId) {
		case 1: {
			// A disabled entry is still consumed by returning true, so the base class never sees
			// it.
			if (ringtoneMenuEnabled) {
				// Two-stage check: system-settings write access first (Android 6 and later), then
				// storage permission inside requestRingtoneSet.
				if (canWriteSettings()) {
					requestRingtoneSet(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		}

		case 2: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		}

		case 3: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtoneSet(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		}

		case 4: {
			if (shareMenuEnabled) {
				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);

					if (track != null) {
						String str = describeTrack(track);

						if (str.length() == 0) {
							// A track with nothing to describe falls back to sharing the station
							// name.
							str = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, str);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;
		}

		case 6: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);

				if (track != null) {
					track.type.isLiveStream();
					// Only marks the track and opens the progress dialog; onPrepareDialog then
					// starts the fetch for pendingTrack.
					pendingTrack = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		case 11: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Fresh request codes keep these PendingIntents apart, since Android treats
					// PendingIntents with equal intents and request codes as the same one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;
					Intent playIntent = new Intent("com.jalbetix.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX", Radio243924_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.jalbetix.extra.TITLE", title);
					}
					// The play intent carries a PendingIntent for the manager's load intent,
					// alongside the playlist id and manager prefix.
					Intent loadIntent = Radio243924_PlaylistManager.createLoadIntent(this, "Radio243924_playlist.json");
					playIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

					// Without a PendingIntent the service cannot be started later, so the download
					// is not queued.
					if (service == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// The bound cache service is called directly; without a binding the same
					// download request goes out as an intent with the autoplay PendingIntent
					// attached.
					if (audioCacheService != null) {
						audioCacheService.download(track.uri, false, true, service);
					} else {
						Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}

		case 12: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Download without autoplay, through the binding when present, otherwise by
					// intent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(track.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		}

		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(itemId);

				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			return true;
		}

		// Both groups simply play the selected position.
		case 14:
		case 15: {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		case 16: {
			// Pause and stop act only when the service plays this list and the chosen row is the
			// current track, so another track's menu cannot stop playback.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}

		case 17: {
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}

		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;

				// Resetting progress to 0: on the current track the player is also released; on
				// any other track only the stored cache progress is reset, which needs the cache
				// service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.releasePlayer();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					changed = true;
				}

				// Rows are redrawn only when something was reset, so their progress display
				// updates.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}

		case 19: {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);

				if (track != null) {
					// Deletion goes through the binding when present, otherwise as a DELETE intent
					// to the cache service.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(track.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.jalbetix.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
					startService(deleteIntent);
				}
			}
			return true;
		}

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle instanceState) {
		// Setup order: inflate the controls, wire the buttons, set up the list, restore saved
		// state, read launch extras, then load, expand or build the playlist.
		super.onCreate(instanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio243924_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();

			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The lazy lookups allow the fields to be set already; updatePlayPauseButtons uses the
		// same pattern.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list has fixed size and a vertical linear layout; the adapter is attached later by
		// refreshList once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId defaults to -1, so the default station is resolved once here.
		if (stationId == -1) {
			stationId = AppInfo.getDefaultStationId(this);
		}

		boolean gettingTrackInfo;

		if (instanceState != null) {
			gettingTrackInfo = instanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = instanceState.getString(LAST_BAD7_HTML);
			// A saved pendingTrack means an info fetch was under way, which also counts as getting
			// track info below.
			pendingTrack = (AudioItem) instanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = instanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = instanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = instanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = instanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = instanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = instanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = instanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = instanceState.getString(STATUS_TEXT);

			// Restores the last status line so the title survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = instanceState.getBoolean(PLAY_PROGRESS_ACTIVE);
			needRefreshAction = instanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = instanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// AutoPlayTrack requests a particular row; fromNotification suppresses the default
			// autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher gives true; a rotation or a notification tap
		// gives false.
		autoPlayPending = instanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from the saved file, and a plain
		// one is built at once from the resource arrays.
		if (!Radio243924_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio243924_track_types, R.array.Radio243924_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The 24-hour limit applies normally; with the info dialog open or being fetched
				// the limit is 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable lists are built synchronously, so refreshList can attach the
				// adapter right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio243924/radio_playlist_859611_700909_243924";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio243924_track_files, R.array.Radio243924_track_titles, R.array.Radio243924_track_descriptions, R.array.Radio243924_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// The manager is busy: a fresh launch recomputes the flags, a restored one keeps the
			// bundle values, and the playlist will arrive by broadcast.
			if (instanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio243924_track_types, R.array.Radio243924_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress restarts the spinner so the user sees it continue after
			// recreation.
			if (Radio243924_PlaylistManager.isExpanding(this)) {
				updateRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is stored in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView because onPrepareDialog fills it each time the
			// dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear the flag, so a later rotation does not restore a
					// dismissed dialog.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// its callback cannot open the info dialog afterwards.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is always shown as an action with a share icon when enabled, and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list can be refreshed; an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				updateRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument variant with false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops an info fetch from calling back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; null gives false, which makes
	 * onPrepareDialog show empty stream info.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !(s.equals(lastBadHtml));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;

		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position first, then re-expands the playlist from its
			// sources.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Repeat items are handled only with a playlist; otherwise the base class gets them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			// Share text: the service's now-playing text plus any shareable uri when the service
			// is active, else the description of the list's current track, else the station name.
			String str = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (nowPlaying != null && nowPlaying.length() > 0 && !(nowPlaying.equals(getString(R.string.no_track)))) {
					str = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasShareableUri()) {
					if (str.length() > 0) {
						str = str + " ";
					}
					str = str + track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				str = describeTrack(playlist.getCurrentItem());
			}
			if (str.length() == 0) {
				str = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, str);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		// handled stays false for the shuffle items, so the base class's onOptionsItemSelected
		// also runs after the mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen goes to the
		// background.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * A fixed-name file shared with other audio screens, unlike getPreferences, which is private
	 * to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.jalbetix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority: saved preference, then the activity's playlist, then the service's playlist, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
		// valueOf throws if the saved name is not a ShuffleMode constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Show a temporary status message on the screen.
	 * @param message The status message string to display
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means "use the toolbar theme's text color"; if the theme attribute is 0 the previous
		// text color (initially the default white) stays.
		if (color == -1) {
			int theme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}

		// The icon color starts as the text color and is replaced by the theme's icon color when a
		// toolbar theme exists; the buttons and text views below are tinted with toolbarTextColor.
		toolbarIconColor = toolbarTextColor;
		int theme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
		}

		ImageView view_play = (ImageView) findViewById(R.id.play);

		if (view_play != null) {
			view_play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView view_pause = (ImageView) findViewById(R.id.pause);

		if (view_pause != null) {
			view_pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view_title = (TextView) findViewById(R.id.track_title);

		if (view_title != null) {
			view_title.setTextColor(toolbarTextColor);
		}

		TextView view_time = (TextView) findViewById(R.id.time_current);

		if (view_time != null) {
			view_time.setTextColor(toolbarTextColor);
		}

		ImageView view_stop = (ImageView) findViewById(R.id.stop);

		if (view_stop != null) {
			view_stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Function to perform actual asynchronous ringtone set. Must have permissions verified and acquired before calling.
	 * @param position Audio position
	 * @param type Ringtone type
	 */
	private void setRingtone(int position, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state blocks
		// saving the ringtone file.
		if (!("mounted".equals(Environment.getExternalStorageState()))) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track;

		if (playlist.isValidIndex(position)) {
			track = playlist.getItem(position);
		} else {
			track = null;
		}

		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Checks run in order: storage, playlist, valid track, not a live stream, telephony for
		// ringtones; the first failure shows a toast and stops.
		if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type (1) needs telephony; notification and alarm sounds are allowed on
		// any device.
		if (!hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The track, its playlist folder and the type are handed to SetRingtoneService, which
		// reports back through the RINGTONE_SET or ERROR broadcasts.
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", track);
		ringtoneIntent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/**
	 * Also implies audioService and playlist are non-null, which callers rely on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		final boolean result;
		// Write-settings access is a runtime grant only from Android 6 (M); earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Update the audio playback current time UI. Does not actually query the playback service for the time.
	 * @param elapsedTime The string to show for current time
	 */
	private void setTimeText(String elapsedTime) {
		// The view is looked up lazily, since the controls come from a ViewStub and may be absent.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(elapsedTime);
		}
	}

	/**
	 * The same listener serves both buttons; its which argument tells OK from Cancel.
	 */
	private void showOptionsDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaylist() {
		Intent intent_save = new Intent("com.jalbetix.Radio243924.PlaylistManager.action.SAVE", null, this,
			Radio243924_PlaylistManager.class);
		intent_save.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio243924_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// goes out.
		Radio243924_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent_save);
	}

	/**
	 * Play the specified track in the audio playlist, binding to the audio service if needed.
	 * @param track The track number in the playlist (i.e., the index)
	 */
	private void playTrack(int track) {
		// The index is set even if playback cannot start below, so the list shows the chosen row
		// as current.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// The row is read from the adapter; no adapter or no item at that position means nothing
		// plays.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (item == null || audioService == null) {
			return;
		}

		// The service receives this list and the index in the intent, so it plays the row the user
		// picked.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.jalbetix.extra.TRACK_INDEX", track);
		startService(intent);
		// Clearing the cached view makes refreshPlaybackUi set the title again from the service's
		// now-playing text.
		trackTitleView = null;

		// Without a binding, the play intent is also used to bind; onServiceConnected then
		// refreshes the controls.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		refreshPlaybackUi();
	}

	private void requestWriteSettingsPermission(int type, int position) {
		permissionRequestType = type;
		permissionRequestPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system screen for granting settings write access to this
						// package; the result returns through onActivityResult with
						// REQUEST_PREFERENCES.
						Intent intent_request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent_request.setData(Uri.parse("package:com.jalbetix"));
						startActivityForResult(intent_request, REQUEST_PREFERENCES);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestType = -1;
						permissionRequestPosition = -1;
						break;
					}
					default: {
						permissionRequestType = -1;
						permissionRequestPosition = -1;
						break;
					}
					}
				}
			};
		DialogInterface.OnCancelListener onCancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestType = -1;
					permissionRequestPosition = -1;
				}
			};
		showOptionsDialog(message, listener, onCancelListener);
	}

	private void setTrackTitle(String title) {
		// statusText is saved in the bundle, so the last status line is restored after rotation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void refreshPlaybackUi() {
		// Only acts when the service plays this list, so another list's playback never changes
		// these controls.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is set only when the cached view is null, which happens after
				// playTrack or onStop clear it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				// Restarts the 1000 ms position polling, which stops itself when playback ends.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Start the animation on the refresh menu item, or remember to start it once the item exists.
	 */
	private void updateRefreshAnimation() {
		// Without a menu item yet, the flag is left true so onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Stop the refresh menu item animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, cancelling any deferred start.
		refreshInProgress = false;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; otherwise any phone type except
		// PHONE_TYPE_NONE counts.
		boolean b_telephony = telephonyManager == null;

		if (!b_telephony) {
			b_telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return b_telephony;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown and play hidden only while playing this list; every other case shows
		// play.
		boolean highlight_play = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (highlight_play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (highlight_play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the shuffle play mode. For use by user actions.
	 * @param mode The shuffle mode constant
	 * @param statusText If not null or empty, show a temporary status message on the screen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		// The mode is written to both the activity's and the service's playlist, which may be the
		// same object, and persisted so getShuffleMode returns it next time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioServicePlaylist;

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences pref = getAudioPreferences();

		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();

			if (edit != null) {
				edit.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the saved mode is in place before this method
				// returns.
				edit.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Set the repeat mode. For use by user actions.
	 * @param mode The repeat mode constant
	 * @param statusText If not null or empty, show a temporary status message on the screen.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		// Repeat goes to the service, the local list and the shared preferences, in that order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, mode.name());
				edit.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		// May run on a task's thread, so the fields are cleared here and the dialog work is posted
		// to the handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
		String shoutcast;
		// Stream metadata other than the empty instance adds the song title under the track title
		// and a block of server status, listener counts and bitrate. Example: song "Tune" gives
		// the title "Station", a blank line, then "Tune".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? track.title + newline + newline + metadata.getSongTitle() : track.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = track.title;
			shoutcast = "";
		}
		// Artist, album and year are cleared, which hides those sections; the description comes
		// from the track itself.
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the
	 * service's cache path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hand the given playlist to the audio service, keeping the current track if the service plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no previous service list the new one is handed over as is; otherwise the current
		// track and player state are carried across.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					// A list that neither matches nor is the same list as the service's is left
					// alone, so another station's playback is not replaced.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// If the old index does not point at the item the service plays, the new list
					// is searched for that item, first by identity and then by uri; -1 means not
					// found.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in the new list, such as -1, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's current player state is copied onto the new list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as its listeners; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243924));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the saved first visible row, defaulting to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay runs here only when the service is already connected; otherwise
		// onServiceConnected handles it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on a different list, so a paused track on this list
				// is never restarted from the top.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay nothing more happens and the flag is left as is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives NO_POSITION, which is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(LIST_INDEX, firstVisiblePosition);
					if (playlist != null) {
						// Player state is stored by enum name together with the current index.
						ed.putString(PLAYER_STATE, playlist.playerState.name());
						ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * After stopping, the time is left visible so blinking never ends on a hidden display.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Clears the seek bar and time display after a stop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only while Android is keeping data across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expanded list is expanded again and a saved one reloaded
		// with the 24-hour limit; other states need nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Radio243924_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// An in-flight fetch's track is saved so the recreated activity can fetch it again.
		if (pendingTrack != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}

		bundle.putString(LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The info dialog's current scroll is captured so onPrepareDialog can restore it.
		if (showingTrackInfo && trackInfoView != null) {
			View view_scroll = trackInfoView.findViewById(R.id.scrollview);
			if (view_scroll != null) {
				trackInfoScrollY = view_scroll.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(PLAY_PROGRESS_ACTIVE, refreshInProgress);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onPrepareDialog(int dlgId, Dialog dialog) {
		super.onPrepareDialog(dlgId, dialog);
		if (dlgId == DIALOG_TRACK_INFO) {
			// Only fills the dialog while it is meant to be open; each section is shown when its
			// text is non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView_title = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView_title != null) {
					// An empty title shows the track_has_no_title string.
					String title = trackInfoTitle;
					textView_title.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
				}

				View view_artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View view_artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (view_artist_heading != null) {
						view_artist_heading.setVisibility(View.VISIBLE);
					}
					if (view_artist_line != null) {
						view_artist_line.setVisibility(View.VISIBLE);
					}
					if (textView_artist != null) {
						textView_artist.setText(trackInfoArtist);
						textView_artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (view_artist_heading != null) {
						view_artist_heading.setVisibility(View.GONE);
					}
					if (view_artist_line != null) {
						view_artist_line.setVisibility(View.GONE);
					}
					if (textView_artist != null) {
						textView_artist.setVisibility(View.GONE);
					}
				}

				View view_album_heading = trackInfoView.findViewById(R.id.album_heading);
				View view_album_line = trackInfoView.findViewById(R.id.album_line);
				TextView textView_album = (TextView) trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (view_album_heading != null) {
						view_album_heading.setVisibility(View.VISIBLE);
					}
					if (view_album_line != null) {
						view_album_line.setVisibility(View.VISIBLE);
					}
					if (textView_album != null) {
						textView_album.setText(trackInfoAlbum);
						textView_album.setVisibility(View.VISIBLE);
					}
				} else {
					if (view_album_heading != null) {
						view_album_heading.setVisibility(View.GONE);
					}
					if (view_album_line != null) {
						view_album_line.setVisibility(View.GONE);
					}
					if (textView_album != null) {
						textView_album.setVisibility(View.GONE);
					}
				}

				View view_year_heading = trackInfoView.findViewById(R.id.year_heading);
				View view_year_line = trackInfoView.findViewById(R.id.year_line);
				TextView textView_year = (TextView) trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (view_year_heading != null) {
						view_year_heading.setVisibility(View.VISIBLE);
					}
					if (view_year_line != null) {
						view_year_line.setVisibility(View.VISIBLE);
					}
					if (textView_year != null) {
						textView_year.setText(trackInfoYear);
						textView_year.setVisibility(View.VISIBLE);
					}
				} else {
					if (view_year_heading != null) {
						view_year_heading.setVisibility(View.GONE);
					}
					if (view_year_line != null) {
						view_year_line.setVisibility(View.GONE);
					}
					if (textView_year != null) {
						textView_year.setVisibility(View.GONE);
					}
				}

				View view_shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View view_shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textView_shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (view_shoutcast_heading != null) {
						view_shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (view_shoutcast_line != null) {
						view_shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (textView_shoutcast != null) {
						textView_shoutcast.setText(trackInfoShoutcast);
						textView_shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (view_shoutcast_heading != null) {
						view_shoutcast_heading.setVisibility(View.GONE);
					}
					if (view_shoutcast_line != null) {
						view_shoutcast_line.setVisibility(View.GONE);
					}
					if (textView_shoutcast != null) {
						textView_shoutcast.setVisibility(View.GONE);
					}
				}

				View view_desc_heading = trackInfoView.findViewById(R.id.description_heading);
				View view_desc_line = trackInfoView.findViewById(R.id.description_line);
				TextView textView_desc = (TextView) trackInfoView.findViewById(R.id.description_text);

				// The description is the last section, so the saved scroll is reapplied here.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view_desc_heading != null) {
						view_desc_heading.setVisibility(View.VISIBLE);
					}
					if (view_desc_line != null) {
						view_desc_line.setVisibility(View.VISIBLE);
					}
					if (textView_desc != null) {
						textView_desc.setText(trackInfoDescription);
						textView_desc.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view_desc_heading != null) {
						view_desc_heading.setVisibility(View.GONE);
					}
					if (view_desc_line != null) {
						view_desc_line.setVisibility(View.GONE);
					}
					if (textView_desc != null) {
						textView_desc.setVisibility(View.GONE);
					}
				}
			}
		} else if (dlgId == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetcher: stream metadata for live streams, file tags for assets, and an
			// HTTP loader for everything else.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream uri equal to lastBadHtml skips the network fetch and shows empty
					// metadata.
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						UrlInfoTask task = new UrlInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				// Non-stream tracks share one callback that clears the pending state, closes the
				// progress dialog and opens the info dialog.
				pendingTrack = item;
				MediaMetadataListener callback = new MediaMetadataListener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// An empty tag title falls back to the playlist title.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String trackInfoFilename = item.uri;
						// A restored fetch can come before the list is loaded again; the
						// manager still holds it.
						Playlist owner = playlist != null ? playlist : Radio243924_PlaylistManager.getCurrentPlaylist();
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
						// missing folder opens "a.mp3".
						String folder = owner != null ? owner.folder : null;
						String targetFilesPath = folder != null && !"".equals(folder) ? folder + "/" + trackInfoFilename : trackInfoFilename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(targetFilesPath)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
					}
					return;
				}

				HttpTrackInfoLoader task = new HttpTrackInfoLoader(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no track to fetch, the progress dialog is removed in a posted runnable rather
			// than during this prepare call.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; a denied or empty result does
		// nothing.
		switch (requestCode) {
		case RINGTONE_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestPosition, 1);
			}
			break;
		case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestPosition, 2);
			}
			break;
		case ALARM_SOUND_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestPosition, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not.
		permissionRequestType = -1;
		permissionRequestPosition = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloads the player type preference each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when not bound or binding, using a START intent so the service is created if
		// needed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent_audio_start = new Intent("com.jalbetix.audio.action.START", null, this, AudioService.class);
			intent_audio_start.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
			bindService(intent_audio_start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if missing, so repeated onStart calls do not register
		// twice; onStop unregisters and nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
			filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalbetix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalbetix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates the controls in case the service was already bound and its state changed while
		// stopped.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !(Radio243924_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding covers a bind still in progress, since serviceBindRequested is set before
		// bindService returns.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again, which also makes the next refresh
		// reset the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorFromImage, int textColor) {
		// -1 means no color was found, so only the text color is applied.
		if (colorFromImage != -1) {
			toolbarColor = colorFromImage;
			LinearLayout ll_play = (LinearLayout) findViewById(R.id.music_controls);

			if (ll_play != null) {
				ll_play.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalbetix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's broadcasts: a loaded or expanded list replaces the activity's
	 * playlist, a missing one triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old list.
				boolean replaceExisting = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio243924_PlaylistManager.getCurrentPlaylist();

				// Make sure this playlist gets used
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A freshly loaded list always starts with repeat OFF and the saved shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back through the manager; the expanded branch
					// does not need this because expansion was asked to save afterwards.
					savePlaylist();

					if (replaceExisting) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			// No saved list or one that is too old: build it again by expanding.
			if ("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceExisting = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio243924_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (replaceExisting) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops after an expansion even when the manager returned no playlist.
				stopRefreshAnimation();
				return;
			}

			// Only ERROR broadcasts reach here; their status name must be a PlaylistStatus
			// constant or valueOf throws.
			if (!"com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.jalbetix.Radio243924.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts only while the service plays this list, updating controls,
	 * time and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list's playback are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalbetix.extra.STATE");
				intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name. A missing or unknown name makes
				// valueOf throw.
				switch (AudioService.PlayerState.valueOf(state)) {
				case Preparing:
					// Preparing shows pause right away and clears the time display, before any
					// audio plays.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows the no_track placeholder.
					if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws the rows so the current track's indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Seek position is applied directly to the bar and time text.
			if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPos = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(seekPos);
				}
				setTimeText(TimeFormat.format(seekPos));
				return;
			}

			if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the track info
				String playingString = intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
				// New text is normally shown as is; while stopped with a real title showing it is
				// blanked, and empty or missing text becomes no_track.
				if (playingString != null && playingString.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playingString = "";
					}
				} else {
					playingString = getString(R.string.no_track);
				}
				setTrackTitle(playingString);
				return;
			}

			// Error messages replace the title line.
			if (!"com.jalbetix.broadcast.TRACK_CHANGED".equals(action)
				&& "com.jalbetix.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the cached files and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's fields from its background
		 * thread.
		 */
		Radio243924 activity;

		/**
		 * With a service, each row's cache state is reconciled and the playing row gets its live
		 * state; without one, only saved and downloaded entries are checked. Returns whether any
		 * state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Disabling the cache makes every saved entry count as missing.
				boolean enableCache = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so no row
					// matches the playing track.
					AudioItem audioItemPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each row so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isMatchingItem = item.matches(audioItemPlaying);
							// Only rows the cache service already tracks are reconciled; untracked
							// rows can still get a playback state below.
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A saved entry whose file is gone or whose cache is disabled is
								// marked unsaved; a downloaded one becomes saved when the file
								// exists, otherwise NONE.
								if (cacheItem.saved) {
									if (!(enableCache && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued downloadable non-stream tracks
								// start downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isMatchingItem)) {
									// A row still marked playing or streaming that is not the
									// current track of this list is reset to STOPPED.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The matching row gets STREAMING or PLAYING while playing, PAUSED
							// while paused, and is left unchanged otherwise.
							if (isPlayingThisPlaylist && isMatchingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(fromUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the saved and downloaded rules apply; rows already
					// consistent are skipped without marking a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.saved) {
									if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enableCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a completed run that changed something and while the list
			// still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
