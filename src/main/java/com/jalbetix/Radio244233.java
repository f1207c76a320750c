/*
 * Runs a radio screen that lists this station's tracks and drives playback through a bound
 * AudioService. The list is either built straight from string-array resources in onCreate, or
 * loaded and expanded by Radio244233_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into the shown playlist and hands to the service. onStart binds the service and registers
 * the receivers, and onStop releases them, so live playback updates reach the screen only between
 * those calls. Track context menus lead to a background track info fetch shown in a dialog, to
 * sharing, to cache actions, or to setting a ringtone after write-settings and storage permission
 * steps.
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

public class Radio244233 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text put in the title view by setTrackTitle. It is saved as StatusText, so a recreated
     * screen shows it again before the service reports anything.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy. Playback commands below are only
     * sent while it is set, which is why they check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean audioCacheBound;
    /**
     * Filled in by cacheServiceConnection. Cache menu actions call it directly when it is set, and
     * otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so no background sync runs on after the screen stops.
     */
    private Radio244233.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved across recreation and reapplied after the
     * description is laid out, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the last info dialog: applyTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null a fetch is running, so it is saved
     * as GettingTrackInfo and onCreate treats the info dialog as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Uri of a live stream whose info fetch failed. isNewTrackHtml compares against it, so that
     * stream is shown with empty metadata instead of being fetched again. It is volatile, so a
     * write made on another thread is seen by the next read.
     */
    volatile String lastHtml;
    /**
     * True when the track-type and file resources call for expansion. It decides whether the list
     * is loaded, saved and refreshed through the playlist manager, or built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and updateTrackList first has both a list and a service clears it, so
     * track 0 is started at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains the instance, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu is created or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh should be shown but the menu item did not exist yet.
     * onCreateOptionsMenu reads it to start the animation late, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. After recreation it makes onCreate reload the
     * saved list with a zero age limit instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It can be replaced by the service's own instance or by a loaded list, so
     * the code compares lists with isSameAs rather than by reference.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * Views are looked up on first use and then cached. onStop clears seekBar and trackTitleView,
     * so they are found again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with the default station id. The station name becomes the
     * share text when a track gives none.
     */
    int stationId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index, carried across the
     * permission dialogs and the settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Toolbar text and icon colours until applyToolbarTheme replaces them from the theme or the
     * toolbar swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set on connection, while serviceBindRequested is set as soon as bindService
     * is called. onStop unbinds when either is set, so a bind that has not connected yet is
     * released too, and onStart does not bind again while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed adds a Share entry to the track context menu, and shareMenuShown keeps the
     * toolbar share action. The ringtone, notification and alarm entries appear only when their
     * own flags are set.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the looper of the thread that constructed
     * the screen.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is used once, when a
     * list and the service are both available, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect the service is taken from the binder, the
     * controls are updated, and the two playlists are reconciled before any auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The service is taken from its serviceRef, and
            // the null checks below guard a null reference.
            Radio244233.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio244233.this.serviceBound = true;
            // Runs before the playlists are reconciled, so here it only updates the controls when
            // the service already plays a list equal to this screen's.
            Radio244233.this.refreshPlaybackUi();
            // A service already paused on this list makes the time display blink, just as a Paused
            // state broadcast does in AudioServiceReceiver.
            if (Radio244233.this.audioService != null && Radio244233.this.isPlayingThisPlaylist()
                    && Radio244233.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio244233.this.startBlinking();
            }
            // There are three cases. If the service holds an equal non-empty list, this screen
            // adopts it, so both share one object with its current index and state. If the service
            // holds no list or an empty one, it gets this screen's list. If it holds a different
            // non-empty list, that list is left as it is.
            if (Radio244233.this.playlist != null && Radio244233.this.audioService != null) {
                Playlist servicePlaylist = Radio244233.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio244233.this.playlist.isSameAs(servicePlaylist)) {
                        Radio244233.this.playlist = servicePlaylist;
                        // playerType 3 is the value written each time this screen hands a list to
                        // the service. Auto-play on the service is turned off, since the start
                        // decision is made below.
                        Radio244233.this.audioService.playerType = 3;
                        Radio244233.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio244233.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio244233.this.audioService.setPlaylist(Radio244233.this.playlist);
                    Radio244233.this.audioService.playerType = 3;
                    Radio244233.this.audioService.setAutoPlay(false);
                }
                // A specific track from the launch intent takes precedence. autoPlayOnStart is
                // cleared as well and the method returns, so track 0 is not also started. A track
                // starts only when the service is stopped, or paused on another list.
                boolean idle = Radio244233.this.audioService.isStopped() || (Radio244233.this.audioService.isPaused() && !Radio244233.this.playlist.isSameAs(Radio244233.this.audioService.getPlaylist()));
                if (Radio244233.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio244233.this.playTrack(Radio244233.this.autoPlayTrack);
                    }
                    Radio244233.this.autoPlayTrack = -1;
                    Radio244233.this.autoPlayOnStart = false;
                    return;
                }
                // Without a launch track, a fresh launch plays track 0 under the same idle test.
                // Either way the flag is cleared, so a later reconnect does not start playback
                // again.
                if (Radio244233.this.autoPlayOnStart) {
                    if (idle) {
                        Radio244233.this.playTrack(0);
                    }
                    Radio244233.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the audioService reference stays as it was until
            // onDestroy.
            Radio244233.this.serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. Once connected, the service selects the shared
     * cache file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio244233.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio244233.this.audioCacheBound = true;
            Radio244233.this.audioCacheService.selectCache("audio_cache.dat");
            Radio244233.this.audioCacheService.mergeCacheFile("Radio244233_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio244233.this.audioCacheBound = false;
            // cacheController is dropped together with the cache service it belonged to.
            Radio244233.this.cacheController = null;
        }
    };
    // Toggles the time display on and off while playback is paused.
    private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            // Ticks that come while the time view is unknown change nothing, and the flag keeps
            // its value.
            if (Radio244233.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // INVISIBLE hides the text but keeps its space, so the controls do not shift
                // while it blinks.
                if (Radio244233.this.blinkVisible) {
                    view = Radio244233.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio244233.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio244233.this.blinkVisible = !Radio244233.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service position, then reposts itself one second
     * later while the service is playing. It stops on its own once playback stops or pauses, and
     * does nothing while no service is attached.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio244233.this.audioService != null) {
                if (Radio244233.this.seekBar != null) {
                    int position = Radio244233.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, so the text falls
                    // back to 0:00.
                    if (position != -1) {
                        Radio244233.this.seekBar.setProgress(position);
                        Radio244233.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Radio244233.this.seekBar.setProgress(position);
                        Radio244233.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduled on the seek bar here, and on the time view in the branch below,
                    // whichever view exists.
                    if (Radio244233.this.audioService.isPlaying()) {
                        Radio244233.this.seekBar.postDelayed(Radio244233.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is kept current.
                int position = Radio244233.this.audioService.getPosition();
                if (position != -1) {
                    Radio244233.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Radio244233.this.setCurrentTimeText("0:00");
                }
                // setCurrentTimeText has just looked up the time view, so that view is used to
                // repost.
                if (Radio244233.this.audioService.isPlaying()) {
                    Radio244233.this.currentTimeView.postDelayed(Radio244233.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with artist, album and year in brackets,
     * followed by the item uri when hasShareableUri allows, or the bare uri when there is no
     * title. Title Song, artist A and year 1999 give Song (A, 1999); album B with year 1999 and no
     * artist give Song (B, 1999); a year alone gives Song (1999). A null item, or one with neither
     * title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of the three details is present; a
                // bare title stays as it is.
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is added after one space, so Song (A, 1999) becomes that text, a
                // space, then the uri.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, and is empty when the text is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second permission step for the sound types. It records the request, then sets the sound at
     * once if storage writes are allowed, asks for WRITE_EXTERNAL_STORAGE directly, or first shows
     * an explanation dialog whose OK button asks. The answer to the system prompt arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When storage is already writable, the ringtone is set at once and the pending values are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the platform reports that one should be
            // shown, typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values, because
                        // onRequestPermissionsResult still needs them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio244233.this.pendingRequestCode = -1;
                                Radio244233.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the parameter, so
                                // onRequestPermissionsResult maps it back to the same sound type.
                                ActivityCompat.requestPermissions(Radio244233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio244233.this.pendingRequestCode);
                                return;
                            default:
                                Radio244233.this.pendingRequestCode = -1;
                                Radio244233.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button clears the pending request, as
                        // Cancel does.
                        Radio244233.this.pendingRequestCode = -1;
                        Radio244233.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The stored track index is read again in onRequestPermissionsResult once the user
            // answers.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to 1, 2 to 2, and 3 to 4, which getRingtoneTypeName
        // names as the alarm sound. Any other code sets nothing.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(trackIndex, 1);
                break;
            case 2:
                this.setAsRingtone(trackIndex, 2);
                break;
            case 3:
                this.setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's list from Radio244233_playlist.json
     * with the given age limit. PlaylistManagerReceiver handles the outcome, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist. Callers pass 86400000, one day in milliseconds,
     * or 0 from onCreate when a track info dialog must be restored.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalbetix.Radio244233.PlaylistManager.action.LOAD", null, this, Radio244233_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244233_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * End point of every track info fetch. It clears the task and the pending item at once, so a
     * state save from then on records no running fetch, then posts the dialog switch to the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.trackInfoTaskRef = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog instance, so the next fetch
                    // builds a fresh one through onCreateDialog.
                    Radio244233.this.removeDialog(3);
                    // The fields are filled before showDialog(2), because onPrepareDialog reads
                    // them to build the info view.
                    Radio244233.this.applyTrackInfo(item, info);
                    // A new track starts at the top of its description; only a restored dialog
                    // keeps a saved offset.
                    Radio244233.this.trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog takes the branch that fills the
                    // view.
                    Radio244233.this.showingTrackInfo = true;
                    Radio244233.this.showDialog(2);
                    Radio244233.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its stream metadata into the strings the info dialog shows. With metadata,
     * the title gets the current song after a blank line, and the stream section lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are reset to empty in both branches, so those sections are hidden; the description
     * comes from the item.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by identity. Callers signal "no metadata" by passing that
        // exact object, and any other instance is formatted as server data.
        if (info != null && info != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For item title Station X and song Y, the dialog title is Station X, two line
            // separators, then Y; an empty song title leaves just Station X.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Any non-zero serverStatus counts as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, which may be a
     * different object, then stores the mode name under PLAYLIST_MODE so getShuffleMode returns it
     * later. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // commit writes synchronously, so the mode is stored before this method returns.
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets a repeat mode on the service through its setter, on this screen's list, and under
     * REPEAT_MODE in the shared audio preferences, then shows the message if there is one. Lists
     * that arrive from the playlist manager are reset to OFF in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True only when the cache service is attached, the name is non-empty, and a file exists at
     * the path the cache service gives for it. CacheSyncTask uses it to check saved and downloaded
     * entries.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility. Pause appears only when the caller reports playing and the
     * service is on this screen's list, so playback of another list leaves the play button showing
     * here. Buttons are looked up on first use, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri other than lastHtml, the last stream whose info fetch failed;
     * onPrepareDialog uses it to avoid fetching that stream again.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * First permission step where writing system settings is not yet allowed. It records the
     * request and explains it; OK opens the system screen for this package's settings permission.
     * The result returns to onActivityResult under request code 50, which moves on to
     * requestStoragePermission if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio244233.this.pendingRequestCode = -1;
                        Radio244233.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the package named in this uri.
                        intent.setData(Uri.parse("package:com.jalbetix"));
                        Radio244233.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio244233.this.pendingRequestCode = -1;
                        Radio244233.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio244233.this.pendingRequestCode = -1;
                Radio244233.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Matches a newly loaded or expanded list to what the service is doing, then hands it to the
     * service. If the service list is neither this screen's old list nor the same list as
     * newPlaylist, nothing changes. Otherwise the current track index is carried over where
     * needed, and the service's player state is copied before the list is set.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the screen's old list, it must be the same
                // list as newPlaylist, and then the current track is located in newPlaylist.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it points at the item the service
                    // reports as current. Otherwise the current item is searched in the new list,
                    // first as an item and then by uri, giving -1 if neither finds it. For
                    // example, a track at index 4 of the service copy that now sits at 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied whenever the service has a list, including when only
                // the old list matched.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no list yet; newPlaylist is then handed over
            // without a state copy.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the current one instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the colours of the playback controls. A textColor of -1 means take it from the
     * toolbar_theme attribute, and without that attribute the previous toolbarTextColor stays.
     * toolbarAccentColor becomes the theme's icon colour, with the text colour as fallback. Play,
     * pause and stop icons are tinted with the text colour using SRC_IN, which keeps each icon's
     * shape and replaces its colour.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarAccentColor = this.toolbarTextColor;
        int themeResId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type. It first checks, in order,
     * that external storage is mounted, that a list exists, that the index gives an item, that the
     * item is not a live stream, and, for type 1, that the device has telephony. Each failed check
     * shows a long toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs a voice radio; notification and alarm
                    // sounds are allowed on any device.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; calls made before the controls exist do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track of this screen's list. The list index is set first, so the selection moves
     * even when no service is attached. The service then gets the list and the play action with
     * TRACK_INDEX, but only when the adapter has an item at that index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalbetix.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgets the title view, so refreshPlaybackUi, which sets the title only while that
            // reference is null, reads the now-playing text again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // updates the controls instead of this method.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Also stored as statusText, so onSaveInstanceState keeps the text across recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Returns the display name of a sound type: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, such as 3, throws IllegalArgumentException, so callers must pass the type
     * and not the request code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Gives radio_event; the callers here discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild this screen's list from the track resources. A playlist
     * with this screen's path, the stored shuffle mode, repeat off and this class as owner is
     * published to the manager before its service starts, and the manager is told to save the
     * result to Radio244233_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalbetix.Radio244233.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio244233_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio244233/radio_playlist_859611_700909_244233";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio244233_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio244233_track_files);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio244233_track_titles);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio244233_track_descriptions);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio244233_track_types);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244233_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list, restores the scroll position stored by savePlaybackState, and runs
     * the start-up auto-play when the list arrives after the service is already bound. The adapter
     * is created once, and later calls only give it the new list.
     */
    private void updateTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio244233));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // If either the list or the service is missing, the auto-play flags stay set for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; a paused
                // track from this list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Both auto-play requests are used up here, whether or not a track started.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Playback modes live in a preferences file not named after this class. The list position uses
     * getPreferences(Context.MODE_PRIVATE), which is per activity.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.jalbetix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored PLAYLIST_MODE value first, then this screen's list,
     * then the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (none fully visible) becoming 0, plus
     * the player state and current index. updateTrackList reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or this screen's list is missing. Otherwise the lists are compared
     * with isSameAs, so a service playing another screen's list does not count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stops the blink and leaves the time visible, so it cannot stay hidden after a half-finished
     * blink. Nothing happens while the time view is still unknown.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant this permission at
     * install time, so the check reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
     * without a voice radio, disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress now, or once the refresh menu item exists.
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshInProgress = startWhenReady;
    }

    /**
     * Used on Stopped: the seek bar goes to 0 and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item and clears the flag, so a later onCreateOptionsMenu does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this screen's list.
     * While the service is active, the time shows its position and the one-second progress updater
     * starts if it is playing; the title is reset only when the title view is not cached.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves this screen's list through the playlist manager. The list is published to the manager
     * before the SAVE action starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalbetix.Radio244233.PlaylistManager.action.SAVE", null, this, Radio244233_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244233_playlist.json");
        Radio244233_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Called for a tapped row; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id picks the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setAsRingtone makes.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio244233_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the shared parentChecker for the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, the storage step follows; otherwise the pending request is
     * dropped. Other codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons. Play hands this screen's list to the service
     * and plays its current index, or 0 when there is no list; pause and stop send the matching
     * service action. Previous and next move the service when it plays this list; otherwise they
     * only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.jalbetix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode resolves.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on a context menu choice: the item id is the track index and the group id picks the
     * action. The download-and-play and play groups break out of the switch to reach the analytics
     * calls at the end. Every other handled group returns true directly, and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog for dialog 3
        // then starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound. Writing system settings is checked first; when it is missing,
        // the settings screen comes first and onActivityResult continues to the storage
        // permission.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Share uses the item's text, or a listening-to line with the station name when the
            // item gives no text.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getStationName(this, this.stationId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a track and plays it when done. The play intent carries the track
            // index, player type, playlist id, manager action prefix, the title when present, and
            // a pending intent that loads the saved list.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two different request codes from RequestCodes.next() keep the play
                        // and load PendingIntents apart. PendingIntent matching ignores extras, so
                        // equal codes on the same service could collide.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.jalbetix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX", Radio244233_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalbetix.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio244233_PlaylistManager.createLoadIntent(this, "Radio244233_playlist.json");
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same uri and play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Group 12 only downloads, without auto-play, with the same bound-service and intent
            // paths as group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                this.playTrack(itemId);
                break;
            // Pause and stop act only when the chosen track is the current one of the list the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            // Group 18 resets a track's saved progress to 0. For the service's current track the
            // player is released first; for other tracks only the stored progress is reset, which
            // needs the cache service. The rows are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.releasePlayer();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.jalbetix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalbetix.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only the download-and-play path and the play groups reach this point.
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the screen: inflates the control bar, wires play, pause and stop, prepares the
     * RecyclerView, restores the track info and refresh state from the bundle, and reads the
     * launch extras. The list then comes by one of three paths: loading through the manager for
     * expandable lists, building from resources at once, or waiting for a load or expansion the
     * manager is already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // All three receivers registered in onStart use this manager, so their broadcasts stay
        // inside the app.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio244233_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout. If inflation
            // yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppInfo.getDefaultStationId(this);
        }
        // True when the bundle shows the info dialog open or a fetch in progress.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // lastHtml is restored, so a stream that already failed is not fetched again after
            // recreation.
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text goes back on the title before any service update arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A refresh that was pending when the state was saved starts again once the menu
            // exists.
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is requested only on a fresh launch that did not come from a
        // notification; a recreated screen, or one opened from the notification, gets no
        // auto-play.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // If the manager is idle, this screen starts getting the list itself.
        if (!Radio244233_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio244233_track_types, R.array.Radio244233_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day, or 0 while an info dialog is shown or pending.
                this.loadSavedPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio244233/radio_playlist_859611_700909_244233";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio244233_track_files,
                        R.array.Radio244233_track_titles, R.array.Radio244233_track_descriptions,
                        R.array.Radio244233_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                // A non-expandable list is built in place, so the track list shows at once without
                // going through the manager.
                this.playlist = resourceBuilder.build();
                this.updateTrackList();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation they were
            // restored from the bundle above.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio244233_track_types, R.array.Radio244233_track_files);
            }
            // A running expansion gets its refresh animation back; its result arrives through
            // PlaylistManagerReceiver.
            if (Radio244233_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while its data
     * loads; onPrepareDialog fills both.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look into it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio244233.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio244233.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so it is built anew next time. With no task running, cancelling does nothing
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio244233.this.trackInfoTaskRef != null) {
                            Radio244233.this.trackInfoTaskRef.cancel(true);
                            Radio244233.this.trackInfoTaskRef = null;
                            Radio244233.this.pendingTrackItem = null;
                            Radio244233.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced onto the toolbar when shareMenuShown is set, and removed
     * otherwise. The refresh item is kept only for lists that need it, and a refresh requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's own three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTaskRef != null) {
            this.trackInfoTaskRef.cancel(true);
            this.trackInfoTaskRef = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. The shuffle items apply the mode but still return false, so the
     * base class sees them too, as it does every unhandled id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position and state are stored first, then the list is rebuilt through the
            // manager.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service is active, the share text is its now-playing text, unless that
            // equals no_track, plus the current item's uri when shareable. Otherwise it comes from
            // this list's current item. Empty text falls back to the station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getStationName(this, this.stationId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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

    /**
     * Stores the list position and playback state each time the screen leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set; otherwise the dialog keeps
            // what it showed last.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together.
                // GONE collapses the space, VISIBLE shows it.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio244233.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A live stream fetches stream metadata through UrlInfoTask unless its uri is
            // lastHtml, in which case the dialog opens with empty metadata. Other items use
            // AssetInfoTask for bundled assets and HttpTrackInfoLoader otherwise.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamMetadata info) {
                                Radio244233.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(Exception error) {
                                // Remember the failing stream so its status page is not fetched again.
                                Radio244233.this.lastHtml = item.uri;
                                Radio244233.this.showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // The task is stored, so cancelling the progress dialog or destroying the
                        // screen can cancel it.
                        UrlInfoTask streamTask = new UrlInfoTask(streamListener);
                        this.trackInfoTaskRef = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(StreamMetadata info) {
                        Radio244233.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void onError(Exception error) {
                        Radio244233.this.showTrackInfo(item, StreamMetadata.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio244233TrackInfoCallback(this, item));
                    this.trackInfoTaskRef = assetTask;
                    try {
                        String url = item.uri;
                        // A restored fetch can come before the list is loaded again; the
                        // manager still holds it.
                        Playlist owner = this.playlist != null ? this.playlist : Radio244233_PlaylistManager.getCurrentPlaylist();
                        String folder = owner != null ? owner.folder : null;
                        // The asset path joins the list folder and the uri with a slash, or is the
                        // uri alone when the folder is null or empty; folder music and uri a.mp3
                        // give music/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTaskRef = null;
                        this.pendingTrackItem = null;
                        // The removal is posted so it runs after the current showDialog call has
                        // finished preparing this dialog.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio244233.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                HttpTrackInfoLoader httpTask = new HttpTrackInfoLoader(new Radio244233TrackInfoCallback(this, item));
                this.trackInfoTaskRef = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // the same posted way.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio244233.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. A grant sets the sound for the pending track, with
     * request code 3 mapping to alarm type 4. The pending values are cleared afterwards, whether
     * or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back from the background repeats the manager's last result: an
     * expanded list is expanded again, and a saved one is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio244233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back under the same keys. The info
     * dialog's scroll position is read from its view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent and registers the audio, ringtone and playlist
     * receivers with the local broadcast manager. onStop sets each receiver field back to null, so
     * each registers once per start. The controls are then refreshed from the service if it is
     * already attached.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerType(this);
        // No second bind while a bind is pending or active; playTrack checks the same flags.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.jalbetix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
            filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalbetix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalbetix.Radio244233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, and unregisters the receivers. Cached view
     * references are cleared so they are looked up again, and the refresh animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio244233_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Also covers a bind that was requested but has not connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the text colour goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalbetix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current list,
     * NOT_LOADED starts an expansion instead, and ERROR reads a status, where an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            // A saved list came back from the manager. Repeat is reset to OFF and shuffle is taken
            // from getShuffleMode, so saved values for both are overridden. The list is then
            // matched to the service, shown, written back to file, and given to the service only
            // when the service had no list or was on this screen's previous list.
            if ("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, because it compares the service's list
                // with the screen's previous list.
                if (Radio244233.this.audioService != null
                        && (Radio244233.this.audioService.getPlaylist() == null || Radio244233.this.audioService.getPlaylist().isSameAs(Radio244233.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio244233.this.getShuffleMode();
                Playlist loadedPlaylist = Radio244233_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio244233.this.playlist = loadedPlaylist;
                    Radio244233.this.playlist.repeatMode = repeatMode;
                    Radio244233.this.playlist.shuffleMode = shuffleMode;
                    Radio244233.this.syncWithServicePlaylist(Radio244233.this.playlist);
                    Radio244233.this.updateTrackList();
                    // The loaded list, with its reset modes, is written back to the file.
                    Radio244233.this.savePlaylist();
                    if (updateService) {
                        Radio244233.this.audioService.setPlaylist(Radio244233.this.playlist);
                        Radio244233.this.audioService.playerType = 3;
                    }
                    Radio244233.this.refreshPlaybackUi();
                    // Same blink rule as onServiceConnected, since the service may already be
                    // paused on this list.
                    if (Radio244233.this.audioService != null && Radio244233.this.isPlayingThisPlaylist()
                            && Radio244233.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio244233.this.startBlinking();
                    }
                }
                return;
            }
            // With no usable saved list, the list is rebuilt from the track resources.
            if ("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio244233.this.expandPlaylist();
                return;
            }
            // Like LOADED, but without a save here, since expandPlaylist already asks the manager
            // to save after expanding; the refresh animation stops even when no list came back.
            if ("com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio244233.this.audioService != null
                        && (Radio244233.this.audioService.getPlaylist() == null || Radio244233.this.audioService.getPlaylist().isSameAs(Radio244233.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio244233.this.getShuffleMode();
                Playlist expandedPlaylist = Radio244233_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio244233.this.playlist = expandedPlaylist;
                    Radio244233.this.playlist.repeatMode = repeatMode;
                    Radio244233.this.playlist.shuffleMode = shuffleMode;
                    Radio244233.this.syncWithServicePlaylist(Radio244233.this.playlist);
                    Radio244233.this.updateTrackList();
                    if (updateService) {
                        Radio244233.this.audioService.setPlaylist(Radio244233.this.playlist);
                        Radio244233.this.audioService.playerType = 3;
                    }
                }
                Radio244233.this.stopRefreshAnimation();
                return;
            }
            if (!"com.jalbetix.Radio244233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalbetix.Radio244233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored, while a status that is not a PlaylistStatus name
                // makes valueOf throw.
                String status = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio244233.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service is not playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio244233.this.isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the now-playing title, the pause button and 0:00. Stopped resets the
            // time and clears the title unless it shows no_track. Playing refreshes the controls,
            // and Paused shows play and starts the blink. The rows are redrawn afterwards for
            // every state.
            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                // A missing STATE extra, or a name that is not a PlayerState, makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Radio244233.this.audioService != null) {
                            Radio244233.this.setTrackTitle(Radio244233.this.audioService.getNowPlayingText());
                        }
                        Radio244233.this.updatePlayPauseButtons(true);
                        Radio244233.this.stopBlinking();
                        if (Radio244233.this.seekBar != null) {
                            Radio244233.this.seekBar.setProgress(0);
                        }
                        Radio244233.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio244233.this.resetSeekBar();
                        Radio244233.this.updatePlayPauseButtons(false);
                        Radio244233.this.stopBlinking();
                        if (Radio244233.this.statusText != null
                                && !Radio244233.this.statusText.equals(Radio244233.this.getString(R.string.no_track))) {
                            Radio244233.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio244233.this.refreshPlaybackUi();
                        Radio244233.this.updatePlayPauseButtons(true);
                        Radio244233.this.stopBlinking();
                        break;
                    case Paused:
                        Radio244233.this.updatePlayPauseButtons(false);
                        Radio244233.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio244233.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio244233.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    Radio244233.this.seekBar.setProgress(position);
                    Radio244233.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                Radio244233.this.setCurrentTimeText(TimeFormat.format(position));
                return;
            }
            if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the current title is neither null nor no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio244233.this.audioService != null && Radio244233.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio244233.this.statusText != null
                            && !Radio244233.this.statusText.equals(Radio244233.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio244233.this.getString(R.string.no_track);
                }
                Radio244233.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; an error message, when present, replaces the
            // title.
            if (!"com.jalbetix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalbetix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio244233.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose list and services are read. It is not set in this class, so it must be
         * assigned before execute.
         */
        Radio244233 activity;

        /**
         * Runs off the main thread and reports whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs both a list and the cache service. With the service attached, play states are
            // synced too; without it, only saved and downloaded entries are checked.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry is marked unsaved when caching is disabled or its
                                // file is gone. A downloaded, unsaved entry is marked saved if
                                // caching is on and its file exists, and reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams start downloading. Otherwise entries still marked
                                // PLAYING or STREAMING that are not the service's current item are
                                // set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as it is in any other state.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded rules apply; play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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
            // changed tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task, or one with no change, leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
