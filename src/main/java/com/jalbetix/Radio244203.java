/*
 * Runs the radio screen: it lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, while Radio244203_PlaylistManager loads, expands and saves the playlist in the
 * background. Results come back as local broadcasts, which onStart registers and onStop
 * unregisters, so the UI only follows the service while the screen is started. When activity and
 * service hold the same playlist, the activity takes the service's instance so both share index
 * and state. Auto-play waits until both the playlist and the service exist, whichever arrives
 * last. Context menu actions show track info, set sounds after permission prompts, share, and
 * manage cached downloads.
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

/** Main screen of the application. */
public class Radio244203 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    // Member variables for reference to system services.
    private LocalBroadcastManager broadcastManager;

    // Member variables for broadcasts we might receive.
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and set back to null in onStop; a null value means no receiver is
     * registered, which lets onStart register a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; like the other
     * receivers it exists only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Member variables for binding and binding state for services we might use.
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; the cache context menu actions fall back to
     * starting AudioCacheService with intents while this is null, and CacheSyncTask and
     * isCachedFile do nothing useful without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared only in onStop, so onStart does not request a
     * second binding while the first is still pending, and onStop unbinds even if the connection
     * never completed.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection; cleared together with cacheController when the cache
     * service disconnects.
     */
    private boolean cacheBound;

    // Other service-related member variables.
    private boolean retainingForConfigChange;

    // Member variables for GUI data.
    int stationId = -1;
    /**
     * The list shown on screen; it is replaced by broadcasts from the playlist manager, by
     * resource building in onCreate, or by the service's own instance in onServiceConnected when
     * both are the same list.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText; saved in instance state, and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on every run, so the time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    private int toolbarColor;
    /**
     * Default tint until applyToolbarColors replaces it with the toolbar theme's text color or the
     * color passed from onToolbarSwatchReady.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Set in onCreateOptionsMenu only when needRefresh is true; while it is null, start and stop
     * of the refresh animation only record refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that must be expanded; it makes onStop
     * save the playlist and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * True when the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it; it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once an auto-play
     * attempt is made so a rebind does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Controls whether the refresh menu item is kept; it is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    // Member variables for task(s) we might start.
    private CacheSyncTask cacheTask;

    // Member variables for UI elements we might work with frequently.
    /** Main list view containing the playlist. */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private AudioCacheController cacheController;
    /**
     * Looked up lazily by setTimeText; showCurrentTime and the blinker only act once it has been
     * found.
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTitleText; onStop and playTrack set it to null so the next
     * updatePlaybackUi writes the service's now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only resetProgress looks this up; while it is null the progress code updates the time text
     * alone.
     */
    private SeekBar seekBar;

    // Member variables for track info, which could be shown during an orientation change.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; its scroll view
     * position is saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info fields filled by setTrackInfo, shown by dialog 2, and saved and restored across
     * recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /** ScrollView's current Y scrolling of the track info view. */
    int trackInfoScrollY;
    /** Task we are using to get track info. */
    TrackInfoTask currentTask;
    /** AudioItem we were trying to get track info for during an orientation change. */
    AudioItem pendingTrackItem;
    /** Stream address whose track info is not looked up again. */
    volatile String lastBad7Html;

    // Other miscellaneous member variables.
    /** Index of the next track we should start playing when the service binds. */
    private int autoPlayTrack = -1;
    /** Type of set sound operation we should perform next. */
    private int pendingRequestType = -1;
    /** Track index used to perform the next set sound operation. */
    private int pendingTrackIndex = -1;
    /**
     * A single toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /** Player type the user prefers. */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The ringtone, notification and alarm items are added to the track context menu only when
     * their flag is true, and the handlers check the same flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Enables the share item in the track context menu and the share handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Created with the constructing thread's looper, so runnables posted from task callbacks run
     * on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the material theme.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * File name for getAudioPreferences, which holds the PLAYLIST_MODE and REPEAT_MODE keys;
     * scroll and player state go to getPreferences instead.
     */
    private static final String PREFS = "com.jalbetix.AudioActivity";

    // Private BroadcastReceiver subclasses
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /** BroadcastReceiver to receive changes in the state and information of the current track. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless this screen's playlist is the one the service holds,
         * so another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the specified intent.
            String action = intent.getAction();

            // Ignore broadcasts that are not about our playlist.
            if (!isPlayingPlaylist()) { return; }

            // The state arrives as an enum name; Enum.valueOf throws on a name it does not know
            // and on null, so the service must always send a valid PlayerState name.
            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                switch (playerState)
                {
                // A new track is starting: show its text, show the pause button, and reset the
                // seek bar and time to zero before positions arrive.
                case Preparing:
                    if (audioService != null) { setTitleText(audioService.getNowPlayingText()); }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null) { seekBar.setProgress(0); }
                    setTimeText("0:00");
                    break;

                // On stop the progress resets, play is shown, and a title other than the no_track
                // text is blanked so the stopped state does not keep showing the old track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    if (statusText != null) {
                        // If the status text is on when the audio is stopped, clear it to show
                        // the track title.
                        if (!statusText.equals(getString(R.string.no_track))) { setTitleText(""); }
                    }
                    break;

                // updatePlaybackUi also schedules progressUpdater, which keeps the time moving
                // once a second while the service plays.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                // Paused keeps the time text still; showCurrentTime in the other states starts the
                // blinker again.
                case Paused:
                    updatePlayPauseButtons(false);
                    stopTimeBlinker();
                    break;

                default:
                    break;
                }

                // Rows draw per-track play state, so the whole list is redrawn after any state
                // change; recyclerView is set in onCreate before the receiver can be registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions pushed by the service update the seek bar when it has been looked up,
                // and always the time text formatted by TimeFormat.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. For example, if the
                // service is stopped and statusText holds an error message, a new text is replaced
                // by an empty one, while if statusText is the no_track string the new text is
                // shown.
                String status = intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null) {
                        // If the status text is on when the audio is stopped, clear it to show
                        // the track title.
                        if (!statusText.equals(getString(R.string.no_track))) { status = ""; }
                    }
                }
                setTitleText(status);
            }
            else if ("com.jalbetix.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalbetix.broadcast.ERROR".equals(action))
            {
                // Error messages take the title's place; a broadcast without a message leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                if (errorText != null) { setTitleText(errorText); }
            }
        }
    }

    /** BroadcastReceiver to receive events when the PlaylistManager finishes some background operation. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the specified intent.
            String action = intent.getAction();
            if ("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This flag is computed before playlist is replaced, because isSameAs
                // compares against the old instance. A service with no playlist at all also
                // counts.
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) { playing = true; }
                // Loaded lists always start with repeat off, while the shuffle mode comes from the
                // saved preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                // The manager hands the result over through its static holder rather than in the
                // intent; a null result leaves the current playlist untouched.
                Playlist newPlaylist = Radio244203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // The service gets the new list first, keeping its current track where it can,
                    // before the view and the saved file are updated.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded list back, which also refreshes the manager's
                    // static holder with this instance.
                    savePlaylist();

                    // The flag was computed against the old list, so a service that played the old
                    // version, or had no list, now plays the new one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After the UI update, a paused service must not leave the time text blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        stopTimeBlinker();
                    }
                }
            }
            else if ("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file was found, so the list is rebuilt from the resource arrays;
                // the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that no save is started, since the expand
                // request already asked the manager to save after expanding.
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) { playing = true; }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                Playlist newPlaylist = Radio244203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a new list arrived.
                stopRefreshAnimation();
            }
            else if ("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.jalbetix.Radio244203.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion failure changes the UI, by stopping the refresh animation;
                // load and save failures are ignored here. valueOf throws on a status name the
                // enum does not contain.
                String errorText = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                    case ERROR_EXPANDING: stopRefreshAnimation(); break;
                    case ERROR_LOADING: break;
                    case ERROR_SAVING: break;
                    default: break;
                    }
                }
            }
        }
    }

    /** BroadcastReceiver to receive the results of set ringtone requests. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Process the specified intent.
            String action = intent.getAction();
            if ("com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone, alarm, or notification sound has been changed.
            }
            else if ("com.jalbetix.SetRingtoneService.ERROR".equals(action))
            {
                // Error while trying to set ringtone, alarm, or notification sound.
            }
        }
    }

    /** Background task to sync cache UI and CacheItem state. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; every step reads the activity's playlist and services
         * through this reference.
         */
        Radio244203 activity;

        @Override
        protected final void onCancelled() { }

        /**
         * Walks every playlist item on a worker thread and makes the cache service's records agree
         * with the files on disk and with what the audio service plays; it returns whether any
         * record changed so onPostExecute can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Get settings (used several times per track).
                boolean syncEnabled = CacheSettings.isEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownload();

                // Sync UI state of all loaded playlist items, including queued, streaming, playing, and paused.
                if (activity.audioService != null)
                {
                    // When the service plays a different list, a placeholder item is used so no
                    // row counts as the current one.
                    boolean samePlaylistAlreadyLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = samePlaylistAlreadyLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.matches(audioItem);
                            // Only items the cache service tracks have records to reconcile.
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked saved stays saved only if caching is on and its
                                // file exists; otherwise it is marked unsaved.
                                if (cacheItem.saved) {
                                    if (!(syncEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded here, except
                                // items that are not downloadable and live streams.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylistAlreadyLoaded || !same)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped current item keeps its
                            // record.
                            if (samePlaylistAlreadyLoaded && same)
                            {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync saved and downloaded state of all items in the playlist.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Saved with an existing file while caching is on means
                                    // nothing changes, so changed is not set.
                                    if (syncEnabled && activity.isCachedFile(cacheItem.fileName)) { continue; }
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED records need work; all other states are
                                    // skipped unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) { continue; }
                                    if (syncEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // AsyncTask is used without type parameters, so the flag travels as an Object and
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Runs on the UI thread; the list is redrawn only when a record changed and the task
            // was not cancelled, for example by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    // Private Runnable subclasses and instances.

    /** Runnable to update progress time text and optional progress bar while playing a playlist track. */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms while the service plays, through whichever view is
        // available; once playback stops it stops rescheduling, so a new post is needed to restart
        // it.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows 0:00 instead
                    // of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the view runs the update on the UI thread that owns the
                        // time text.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Runnable that blinks the current time text. */
    private BlinkRunner timeBlinker = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips visibility; how often it runs is decided by BlinkRunner.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // ServiceConnection instances.

    /** ServiceConnection for the AudioService. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs after bindService succeeds; it takes the service from the binder, shows its state,
        // then reconciles playlists and handles pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBase)
        {
            // Store access variables for our service object.
            ServiceBinder binder = (ServiceBinder)binderBase;
            // serviceRef.get() can yield null, which is why later steps check audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                stopTimeBlinker();
            }

            // Both a playlist and the service are needed; if the playlist arrives later,
            // refreshPlaylistView performs the same auto-play check.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it; only a service with no list or an
                // empty one is given this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds a different non-empty list, nothing is handed over,
                    // so another screen's playback continues.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The audio service has the same playlist as we do, so keep using it.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                else {
                    // The audio service doesn't have a playlist, so give it the one we have.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent wins over auto-playing track 0. Both flags
                // are cleared so a later rebind does not start playback again. A track starts
                // only when the service is stopped, or paused on another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: a launch intent with AutoPlayTrack 4 plays track 4 if the service is
                // idle, and the return skips the track 0 auto-play.
                if (autoPlayTrack >= 0)
                {
                    // Play the track that was passed as an intent value.
                    if (idle) { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart)
                {
                    // Start playing the first track of the playlist.
                    if (idle) { playTrack(0); }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /** ServiceConnection for the AudioCacheService. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Each connection selects the shared cache file and then merges this screen's own cache
        // file, in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binderBase)
        {
            // Store access variables for our service object.
            ServiceBinder binder = (ServiceBinder)binderBase;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio244203_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The controller belongs to the lost connection, so it is dropped with it.
            cacheBound = false;
            cacheController = null;
        }
    };

    // Private methods

    /** Builds the share text for the specified track. */
    private String getNowPlayingText(AudioItem item)
    {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) { details += ", " + album; }
                        if (hasYear) { details += ", " + year; }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) { details += year; }
                    }
                    else {
                        details += album;
                        if (hasYear) { details += ", " + year; }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index. Nothing is
     * played unless the adapter returns an item for the index and the service is bound; when the
     * connection was lost, the same play intent is used to bind again and the UI updates from
     * onServiceConnected instead.
     */
    private void playTrack(int index)
    {
        if (playlist != null) { playlist.setCurrentIndex(index); }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action and class come from the service object, and the track index rides in
            // the intent so the service starts the right item.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalbetix.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi write the new track's now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** Gets the event name used for analytics. */
    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Starts a background task to expand the playlist and shows the refresh animation. */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalbetix.Radio244203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio244203_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio244203/radio_playlist_859611_700909_244203";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        // The skeleton is stored before the service starts; the receivers later read the expanded
        // result from this same holder.
        Radio244203_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio244203_track_files);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio244203_track_titles);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio244203_track_descriptions);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio244203_track_types);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244203_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the allowed age in milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.jalbetix.Radio244203.PlaylistManager.action.LOAD", null, this,
                Radio244203_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244203_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder, so it must be stored before the
     * SAVE intent starts; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalbetix.Radio244203.PlaylistManager.action.SAVE", null, this,
                Radio244203_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244203_playlist.json");
        Radio244203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Gives a newly loaded playlist to the audio service, keeping the current track if it is the same playlist. */
    private void applyPlaylistToService(Playlist newP)
    {
        if (audioService != null && newP != null) {
            Playlist oldP = audioService.getPlaylist();
            if (oldP != null) {
                Playlist.prepare();
                // If the service's list already matches this screen's playlist, the index search
                // is skipped and only the player state is copied.
                if (!oldP.matches(playlist))
                {
                    if (!oldP.isSameAs(newP)) { return; }
                    int index = oldP.getCurrentIndex();
                    // The old index is trusted only when it still points at the service's current
                    // item; otherwise the item is searched in newP, first as an item and then by
                    // URI. For example, if the new list inserted a track before the playing one at
                    // index 5, the search finds it at 6.
                    if (index == -1 || !AudioItem.areSame(oldP.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look up the current item in the new playlist, first by item and then by URI.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newP.indexOf(item);
                            if (index == -1) { index = newP.indexOfUri(item.uri); }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newP leaves newP's own current index
                    // unchanged.
                    if (newP.isValidIndex(index)) { newP.setCurrentIndex(index); }
                }
                newP.playerState = audioService.getState();
            }

            // Set the new playlist as the one to be used by the service.
            audioService.setPlaylist(newP);
            audioService.playerType = 3;
        }
    }

    /** Gets shared preferences for this activity. */
    private SharedPreferences getAudioPreferences()
    {
        // Private file shared by all instances of this screen, holding the shuffle and repeat
        // choices.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Gets type of playback order the user prefers. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference wins. Without it the playlist's mode is used, then the service's,
        // and SEQUENTIAL last. Enum.valueOf throws on a saved name that is not a ShuffleMode.
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (order == null)
        {
            if (playlist != null) { return playlist.shuffleMode; }
            if (audioService != null) { return audioService.getShuffleMode(); }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the file exists under the cache service's path.
     */
    private boolean isCachedFile(String name)
    {
        return audioCacheService != null && name != null && name.length() > 0
                && new File(audioCacheService.getCachePath(name)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /** Gets a resource string for a toolbar title for this activity. */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio244203_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /** Sets the layout resource containing the main UI. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Gets whether user can toggle toolbar visibility. */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /** Gets whether the parent activity is reachable for the current theme. */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the material theme name.
        return parentChecker.isReachable(this, "material");
    }

    /** Indicates whether we are playing the current playlist with the audio service. */
    private boolean isPlayingPlaylist()
    {
        // Most UI updates driven by the service are gated on this, so controls react only to
        // playback of this screen's list; a null service playlist gives false unless isSameAs
        // accepts it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the system settings permission is granted at install time, so the check
     * succeeds without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Devices with no phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, and the callers pass only the three sound types.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
        case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /** Starts the refresh animation, or remembers to start it once the menu item exists. */
    private void startRefreshAnimation()
    {
        boolean animate;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        else
        {
            animate = true;
        }
        refreshAnimating = animate;
    }

    /** Stops the refresh animation. */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /** Sets the status text shown in place of the track title. */
    private void setTitleText(String value)
    {
        statusText = value;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(value); }
    }

    /**
     * The pause button shows only while playing this screen's playlist; play shows in every other
     * case, and the two are never both visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /** Indicates whether track info should be looked up for the specified stream address. */
    private boolean isNewHtml(String html) { return(html != null && !html.equals(lastBad7Html)); }

    /**
     * Applies the mode to the service and to this playlist, and stores its name under REPEAT_MODE
     * with a synchronous commit; the toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, and stores it under PLAYLIST_MODE, the key getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String toastText)
    {
        if (playlist != null) { playlist.shuffleMode = order; }
        Playlist p = null;
        if (audioService != null) { p = audioService.getPlaylist(); }
        if (p != null) { p.shuffleMode = order; }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /** Shows a toast with the specified text string, after first creating the shared toast if necessary. */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Does nothing until the time view has been looked up; the view is made visible at once, and
     * the blinker then alternates it.
     */
    private void showCurrentTime()
    {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping the blinker leaves the view in whichever visibility it had last.
     */
    private void stopTimeBlinker()
    {
        if (timeBlinker != null) { timeBlinker.stop(); }
    }

    /**
     * Looks up the seek bar if needed, then sets both it and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /** Shows the playback position and play state of the current track. */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.isActive()) {
                if (trackTitleView == null) { setTitleText(audioService.getNowPlayingText()); }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Saves the current playlist scroll index and playback state to preferences. */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Asks the user to allow this app to modify system settings. */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        // Store the request type and track index for use after the request succeeds or fails.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen for this app's package; its result comes back with
                    // request code 50.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.jalbetix"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is not read; the permission is checked again, and only a still-pending
        // request resumes, while a refusal clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    prepareSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /** Sets the sound once storage permission is granted, otherwise asks for it. */
    private void prepareSetSound(int requestType, int trackIndex)
    {
        // Store the request type and track index for use after the request succeeds or fails.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequest)
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType still holds the type here because the dialog
                            // callback runs before anything clears it.
                            ActivityCompat.requestPermissions(Radio244203.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // A type outside 1 to 3 does nothing, but the pending values are cleared in every
            // case.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Shows an AlertDialog containing a message and confirm and cancel buttons. */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Called when a permission request is answered. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:   { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); } } break;
        case 2:   { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); } } break;
        case 3:   { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); } } break;
        default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); } break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is only set on a device with
     * telephony. Then SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back to SetRingtoneReceiver; each failed check shows a toast.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream can't be used as a sound.
                        String typeName = getRingtoneTypeName(type);
                        String errorText = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String errorText = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }


    //**************************************************************************
    // Begin Activity overrides
    //**************************************************************************

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the controls and list, restores saved UI state, reads launch extras, then loads,
     * builds or waits for the playlist. The service binding and receivers come later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get service objects.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio244203_activity_title);

        // The player controls are inflated into the stub; setting the inflated id to NO_ID keeps
        // the inflated layout's own id.
        ViewStub viewStubPlayer = (ViewStub)findViewById(R.id.music_controls);
        if (viewStubPlayer != null)
        {
            viewStubPlayer.setLayoutResource(R.layout.radio_controls);
            viewStubPlayer.setInflatedId(ViewStub.NO_ID);
            View ref = viewStubPlayer.inflate();
            if (ref == null)
            {
                // The player controls could not be inflated, so hide the stub.
                viewStubPlayer.setVisibility(View.GONE);
            }
        }

        // Initialize the buttons and set an onclicklistener for them.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // The layout must contain the recycler; the adapter is attached later by
        // refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id of -1 means none was chosen, so the app default is used.
        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }

        // Check if we have a saved instance state to restore.
        boolean restoreState;
        // restoreState becomes true when the track info dialog was showing or a track info fetch
        // was pending, which makes the playlist load ignore the saved file's age.
        if (savedInstanceState != null) {
            restoreState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreState;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) { restoreState = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTitleText(statusText); }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoreState = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // A value of -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Possibly start playing some audio after the audio service binds to us.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Load the playlist for this app if it isn't currently being loaded.
        if (!Radio244203_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio244203_track_types, R.array.Radio244203_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Reload the saved playlist if it is younger than 24 hours, or always when restoring track info.
                long checkMilliseconds = (!showingTrackInfo && !restoreState) ? 24*60*60*1000L : 0L;
                loadPlaylistWithMaxAge(checkMilliseconds);
            }
            else
            {
                // Build the non expandable playlist from resources.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio244203/radio_playlist_859611_700909_244203";
                Playlist.PlaylistExpander resourceBuilder = pb.fromResources(this, R.array.Radio244203_track_files,
                        R.array.Radio244203_track_titles, R.array.Radio244203_track_descriptions,
                        R.array.Radio244203_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start works out the flags here; a recreated screen already restored
            // them from its saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio244203_track_types, R.array.Radio244203_track_files);
            }
            if (Radio244203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware volume controls to affect the music volume instead of the ringtone volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }
        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu, pins the share item or removes it, and keeps the refresh item
     * only when a refresh makes sense; a refresh animation requested earlier is started here now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info task so its callback finds no pending item, and drops the service
     * reference before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        // Stop our track info task in case it was running.
        if (currentTask != null) { currentTask.cancel(true); currentTask = null; }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true directly; anything with processed set to false is also offered to
     * the superclass, and false is returned only if the superclass declines it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Initialize flag that indicates we did something.
        boolean processed = true;

        // Perform the appropriate operation based on the selected menu item.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // The scroll position and player state are saved before the list is rebuilt.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
            else { processed = false; }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); }
            else { processed = false; }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
            else { processed = false; }
            break;
        // Uses the service's now-playing text and the current item's shareable URI while the
        // service is active, otherwise share text for the playlist's current item, and finally the
        // station name. For example, an active service playing text N with a shareable link U
        // shares the listening_to string for N, a space and U.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) { text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId)); }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;
        // The mode is saved, and processed stays false so the superclass also handles these items.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
        // Stopping goes through an intent to the service rather than a direct call.
        case R.id.stop:
            if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
            break;
        default:
            processed = false;
            break;
        }

        if (!processed) { if (!super.onOptionsItemSelected(item)) { return false; } }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Playback state is saved whenever the screen leaves the foreground; the config-change flag is
     * reset here because onRetainCustomNonConfigurationInstance sets it only during recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A configuration change is occurring.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is filled from the stored track info fields. Dialog 3 is the progress dialog, and
     * preparing it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the track_has_no_title string.
                if (tv != null) { tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)); }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each show their heading,
                // divider and text only when the value is non-empty, and all three are hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (vLine != null) { vLine.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (vLine != null) { vLine.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (vLine != null) { vLine.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (vLine != null) { vLine.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (vLine != null) { vLine.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoDescription); tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Scrolling is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for new dialogs and the saved offset after
                            // recreation.
                            sv.post(new Runnable() { @Override public void run() { sv.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (vLine != null) { vLine.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }
            }
            break;
        }
        // For a live stream with an address isNewHtml accepts, stream metadata is fetched;
        // otherwise empty metadata is shown at once. Assets are read through an AssetInfoTask and
        // other tracks through an HTTP loader. Every path ends in showTrackInfoFor or, with no
        // item, in removing the dialog.
        case 3: {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        UrlInfoTask streamTask = new UrlInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamMetadata trackInfo) {
                                showTrackInfoFor(item, trackInfo);
                            }
                        });
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoFor(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener taskListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(StreamMetadata trackInfo) {
                        showTrackInfoFor(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio244203TrackInfoCallback(this, item));
                    currentTask = assetTask;
                    try {
                        String path = item.uri;
                        // A restored fetch can come before the list is loaded again; the
                        // manager still holds it.
                        Playlist owner = playlist != null ? playlist : Radio244203_PlaylistManager.getCurrentPlaylist();
                        String folder = owner != null ? owner.folder : null;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves the URI as the path.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoFor(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HttpTrackInfoLoader httpTask = new HttpTrackInfoLoader(new Radio244203TrackInfoCallback(this, item));
                currentTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable, after
            // this prepare call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Uses the passed color, or -1 to read the text color of the toolbar theme, and tints the
     * play, pause and stop buttons and colors the title and time text with it. Without a toolbar
     * theme and with -1, the previous color is kept.
     */
    private void applyToolbarColors(int themePrimaryColor)
    {
        if (themePrimaryColor == -1) {
            // Use the primary color of the toolbar theme, if there is one.
            int resId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            toolbarThemeColor = themePrimaryColor;
        }
        toolbarAccentColor = toolbarThemeColor;
        int resId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
             toolbarAccentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** This is called when the toolbar theme has been applied. */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int themePrimaryColor)
    {
        if (toolbarPrimaryColor != -1)
        {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) { ll.setBackgroundColor(toolbarColor); }
        }
        applyToolbarColors(themePrimaryColor);
    }

    /**
     * Reads the player preference, binds to AudioService unless bound or binding, registers the
     * three local receivers once each, and shows the current playback state, since broadcasts sent
     * while the screen was stopped were not received.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to our AudioService, creating it if it is not already started.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and the player type used everywhere in this
            // class.
            Intent serviceIntent = new Intent("com.jalbetix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start listening to AudioService broadcasts.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalbetix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, intentFilter); }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, intentFilter); }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalbetix.Radio244203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalbetix.Radio244203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, intentFilter); }
        }

        // Show the playback state in the GUI, since it might have just changed while we were stopped.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, unregisters all receivers, and drops cached views, so the
     * next onStart rebuilds all of these.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless it is already being saved.
        if (playlistExpandable && !Radio244203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when the connection was made or requested.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) { broadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }

        // Drop view references so they are looked up again.
        trackTitleView = null;
        // Dropped so resetProgress looks the seek bar up again.
        seekBar = null;

        stopRefreshAnimation();
    }

    /** Stores the track info and shows it in the track info dialog. */
    void showTrackInfoFor(final AudioItem item, final StreamMetadata trackInfo)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);

                    // Reset trackInfoScrollY so a new track info dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from the specified item and stream metadata. */
    private void setTrackInfo(AudioItem item, StreamMetadata info)
    {
        String metadata;
        // The comparison is by identity against StreamMetadata.empty().
        if (info != null && info != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            metadata = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            metadata = "";
        }

        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Loads the playlist into the list view and possibly auto plays a track. */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio244203));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(scrollIndex); }
        }

        // Possibly auto play the selected track.
        if (playlist != null && audioService != null)
        {
            boolean samePlaylist;
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused while holding
                // another list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else { return; }
            autoPlayOnStart = false;
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when dismissed with OK or cancelled.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case 2: {
            // Return a dialog that will contain the track info.
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
                    .create();
        }
        case 3: {
            // Return a dialog that can be shown while we wait for track info.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelDialog) {
                    // Cancelling with no running task leaves the pending item and the dialog as
                    // they are.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default: { return super.onCreateDialog(id); }
        }
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0) { return; }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item uses its group id as the action and its item id as the track index, which
     * onContextItemSelected decodes. Group 6 opens track info; groups 1 to 3 set sounds, with the
     * ringtone also needing telephony, and group 4 shares.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
            if (ringtoneEnabled && hasTelephony()) { menu.add(1, index, 0, R.string.audio_context_menu_ringtone); }
            if (notificationEnabled) { menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmEnabled) { menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareEnabled) { menu.add(4, index, 0, R.string.audio_context_menu_share); }
        }
    }

    /**
     * An item id of -1 carries no track and goes to the superclass; otherwise the group id picks
     * the action and the item id is the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1) { return super.onContextItemSelected(item); }
        int groupId = item.getGroupId();

        // The track is stored as pending and dialog 3 starts the fetch when it is prepared.
        if (groupId == 6) {
            // Show track info for the selected track.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
        case 1:
            // Setting a sound needs the system-settings permission first; after that,
            // prepareSetSound checks storage permission.
            if (ringtoneEnabled) {
                if (canWriteSettings()) { prepareSetSound(1, itemId); }
                else { requestWriteSettingsPermission(1, itemId); }
            }
            return true;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) { prepareSetSound(2, itemId); }
                else { requestWriteSettingsPermission(2, itemId); }
            }
            return true;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) { prepareSetSound(3, itemId); }
                else { requestWriteSettingsPermission(3, itemId); }
            }
            return true;
        case 4:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        String text = getNowPlayingText(track);
                        if (text.length() == 0) { text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId)); }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        // Builds a PendingIntent that plays the track from this playlist once its download
        // completes, and another for loading the saved playlist file, each with its own request
        // code from RequestCodes.next so they do not replace each other. The download goes to the
        // bound cache service or, when unbound, to an intent for AudioCacheService.
        case 11:
            // Download the track and play it when the download is done.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist p = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.jalbetix.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                    if (p != null) {
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", p.id);
                    }
                    playIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX", Radio244203_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.jalbetix.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio244203_PlaylistManager.createLoadIntent(this, "Radio244203_playlist.json");
                    playIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, service);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent means playback could not be scheduled, so the user is
                    // told and no download starts.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        // Downloads without playing, through the bound cache service or, when unbound, through a
        // DOWNLOAD intent with AUTOPLAY false.
        case 12:
            // Download the track without playing it.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it the selection is ignored.
        case 13:
            // Cancel the download of the track.
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                    return true;
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause is sent only when the service plays this playlist and the chosen track is its
        // current one; any other track is ignored.
        case 16:
            // Pause the track if it is the current one.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // Stop follows the same rule as pause: only the current track of this playlist.
        case 17:
            // Stop the track if it is the current one.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // Resets the track's saved progress to 0. For the current track of this playlist the
        // player is released first; other tracks need the bound cache service. The list is redrawn
        // only when something was reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean handled = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    }
                    handled = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached file through the bound cache service or, when unbound, through a
        // DELETE intent.
        case 19:
            // Delete the cached file of the track.
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(track.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.jalbetix.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.jalbetix.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When an expandable playlist comes back to the foreground, an EXPANDED status expands the
     * list again, while a SAVED status reloads the saved file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio244203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    /** Saves UI state so it can be restored when the activity is recreated. */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) { outState.putParcelable("GettingTrackInfo", pendingTrackItem); }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) { trackInfoScrollY = sv.getScrollY(); outState.putInt("TrackInfoScrollY", trackInfoScrollY); }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Handles clicking of a button. */
    @Override
    public void onClick(View v)
    {
        if (v == null) { return; }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Start playback from the current playlist index.
            if (audioService != null)
            {
                // The service is given this playlist before the play intent, so it plays this
                // screen's list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalbetix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            // Pause playback.
            if (audioService != null) { startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); }
            return;
        }

        if (viewId == R.id.stop) {
            // Stop playback.
            if (audioService != null) { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
            return;
        }

        if (viewId == R.id.prev) {
            // Skip to the previous track, through the service if it is playing the playlist.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            return;
        }

        if (viewId == R.id.next) {
            // Skip to the next track, through the service if it is playing the playlist.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            return;
        }

        if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
            }
        }
    }

    /**
     * The ad is loaded into the same layout as in onCreate once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
