/*
 * Runs a radio station screen: a RecyclerView of the station's tracks with play, pause and stop
 * controls, where playback itself is done by a bound AudioService that the activity drives with
 * intents and reads back through local broadcasts. The playlist is either built at once from
 * resource arrays or, when it needs expanding, loaded, expanded and saved by
 * Radio244198_PlaylistManager, whose broadcasts hand the finished list back through its static
 * current playlist. onStart binds the audio service and registers the broadcast receivers, and
 * onStop undoes both, so calls on the service are guarded by null checks. The playlist field is
 * shared with the service through setPlaylist. pendingRequestCode and pendingTrackIndex carry a
 * set-as-sound request across the settings and storage permission prompts, and pendingTrack and
 * pendingTask carry a track info fetch from progress dialog 3 to info dialog 2.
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

import com.jalbetix.AudioService.PlayerState;
import com.jalbetix.CacheItem.CacheState;
import com.jalbetix.Playlist.ShuffleMode;
import com.jalbetix.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio244198 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;

    // These specify what items will go into the various menus
    private boolean ringtoneMenuEnabled = false;
    /**
     * Each of these flags is read twice: once when the track context menu is built and again when
     * the chosen item is handled, so an item stays inert if its flag is false even when a menu
     * built elsewhere offers it.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * bind completes, which is why each use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled in only by cacheServiceConnection. Several context menu actions fall back to starting
     * AudioCacheService with an intent when this is null, so they still work without a bound
     * cache.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private PlaylistCacheTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It can be replaced by the service's own copy on connect, or
     * by the manager's list after a load or expansion broadcast, so other code must not hold on to
     * an old reference.
     */
    private Playlist playlist;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves through the manager and whether onRestart reloads, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView currentTimeView;

    /**
     * Read from PodcastPreferences in onStart; the intents and service fields set in this class
     * pass the fixed type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBindRequested stops onStart from binding a second time while a bind started here or
     * in playTrackAt is still pending; serviceBound is set only once the connection reports in.
     */
    private boolean serviceBindRequested, serviceBound;
    /**
     * Reused by showToast, so quick repeated mode changes replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;

    /**
     * Null whenever the menu has no refresh action. startProgressWhenReady remembers a spinner
     * request made before the menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction, startProgressWhenReady;

    /**
     * Overwritten by applyToolbarColor from the theme or the toolbar swatch; iconColor tints the
     * playback controls and toolbarIconColor is derived from it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Stays -1 unless onCreate can read the default display.
     */
    private int displayRotation = -1;
    /**
     * shouldAutoPlay is true only for a fresh start not opened from the notification;
     * retainingConfig is set while the activity retains a non-configuration instance and cleared
     * again in onPause.
     */
    private boolean shouldAutoPlay, retainingConfig;
    /**
     * Mirrors the text of the track title view so the title can be restored after recreation
     * through the saved state.
     */
    private String statusText;

    /**
     * Flipped on each blink tick; the time view is shown when it is true and hidden when it is
     * false.
     */
    private boolean textBlinkState;
    private static final String FORMATTED_TIME_ZERO = "0:00";
    /**
     * Track index asked for by the starting intent's "AutoPlayTrack" extra; -1 means no request.
     * It is consumed once, either on service connect or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 until onCreate replaces it with the app's default station.
     */
    int stationId = -1;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved while the dialog is open and reapplied when it
     * is prepared again.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog; empty or null ones hide their section in
     * onPrepareDialog, and each is written to and read back from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null the fetch is in progress, and it
     * is saved as a parcelable so a recreated activity can start the fetch again when dialog 3 is
     * prepared.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * URL whose last stream metadata fetch failed; isNewHtml compares against it so the same
     * stream is not fetched again. Volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up; its OK button and cancel both clear it, and onPrepareDialog fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connects to the audio cache service, then selects the shared "audio_cache.dat" cache and
     * merges this station's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Radio244198_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * On connect the activity first syncs its controls, then reconciles its playlist with the one
     * the service holds, and finally consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls show the service
            // state even when the activity's list does not match it yet.
            updatePlaybackUi();

            // A paused service on this list starts the blinking time display, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlaylistActive()) {
                PlayerState state = audioService.getState();
                boolean active = (state == PlayerState.Paused);
                if (active) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service doesn't know what tracks we are playing,
                // tell it now.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service gets the activity's list with player type 3 and auto-play off,
                    // so playback starts only through the explicit play calls below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // If the service already has the same list, use its copy.
                else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means index and state changes made by the
                    // service are seen by the adapter, which is switched to the same object.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(serviceList);
                    }
                }

                // A track index from the starting intent takes precedence over plain auto-play.
                // Both are cleared, so a later reconnect does not start playback again. A track
                // starts only when the service is stopped, or paused on another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position while playing and schedules itself again one second later only if
     * the service still reports playing, so pausing or stopping ends the loop on its next tick. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FORMATTED_TIME_ZERO);
                    }

                    if (audioService.isPlaying()) {
                        // Posted on whichever view is present: the seek bar when one was found,
                        // otherwise the current time view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        setCurrentTimeText(FORMATTED_TIME_ZERO);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the visibility of the current time text; blinker.start is called for the
     * paused state and blinker.stop for preparing, playing and stopped, where the text is also
     * forced visible.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private AudioCacheController cacheController;
    /**
     * Created during construction on the main thread, so runnables posted here touch dialogs and
     * toasts on that thread even when a fetch callback arrives elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed.
     */
    private boolean shareActionVisible = true;

    // Pending request type and track index while a permission is being requested.
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 when no request is pending; they are cleared on every refusal, cancel or
     * completion.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a missing item gets a generic
            // header and no info entry.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with a phone radio, as judged by hasTelephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio244198_activity_title);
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
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; they are -1 if the request was cancelled,
                // and the next step is the storage permission check in applySoundWithPermission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the service this list first, then sends the play action with the
                    // current index (0 with no list) and player type 3 as extras.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Send these as extras too, just in case it starts
                    // the service off first.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service plays this list the step is done by the service; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two modes; setShuffleMode applies the choice to both
                // lists, stores it and shows the toast.
                ShuffleMode order = getShuffleMode();
                if (order == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                RepeatMode mode = getPlaylistRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
                // with a toast naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids come from onCreateTrackContextMenu (1 to 4 and 6) and from the track row menus
        // (11 to 19). The item id is always the track index.
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm. The settings write
            // permission is checked first; the group number is kept as the pending request type
            // and later mapped to sound types 1, 2 and 4.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }
                break;

            case 4:
                // Shares the item's now playing text as plain text; when that text is empty, the
                // station name is used in the "listening to" message instead.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            // buildNowPlayingText returns an empty string only when the item has
                            // neither a title nor a URL.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getStationName(this, stationId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // The item is remembered and progress dialog 3 is shown; the actual fetch
                        // starts in onPrepareDialog for that dialog.
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Download, then play.
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {

                            // Each download gets fresh request codes: play intents differ only by
                            // extras, which do not make PendingIntents distinct, so reusing a code
                            // with flags 0 would return an earlier intent with the old track
                            // index.
                            int reqCode = RequestCodes.next();
                            Playlist pl = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.jalbetix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio244198_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalbetix.extra.TITLE", title);
                            }

                            // A pending intent that loads this station's saved playlist file is
                            // packed into the play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio244198_PlaylistManager
                                    .createLoadIntent(this, "Radio244198_playlist.json");
                            int loadReqCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadReqCode,
                                    loadIntent, 0);
                            playIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode,
                                    playIntent, 0);

                            if (playPendingIntent != null) {
                                // With a bound cache service the download is requested directly
                                // with the play intent; otherwise the cache service is started
                                // with a DOWNLOAD action carrying the URL, AUTOPLAY true and the
                                // same play intent.
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.jalbetix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Download only.
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    // Download-only accepts only downloadable items that are not live streams;
                    // anything else falls through to the final return.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(downloadItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download.
                if (this.playlist != null && cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause is sent only when the row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (activePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }
                break;

            case 17:
                // Stop uses the same test as pause: this list must be the service's list and the
                // row its current track.
                if (audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (activePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;

            case 18:
                // Stop and reset the track.
                if (audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    boolean didStop = false;
                    if (activePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // For the playing track the player is released directly on the bound
                        // service and the cached playback position is set back to 0; for any other
                        // row only the position is reset, which needs the cache service.
                        audioService.releasePlayer();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        didStop = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        didStop = true;
                    }

                    if (didStop) {
                        // Rows are redrawn so the reset position shows; without an adapter the
                        // method still ends in the final return true.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete from the cache.
                if (this.playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the cached copy at once; otherwise the
                            // cache service is started with a DELETE action for the item's URL.
                            cacheService.deleteCache(deleteItem.uri);
                            return true;
                        }
                        else {
                            Intent deleteCache = new Intent("com.jalbetix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteCache.putExtra("com.jalbetix.extra.FROM_URI", deleteItem.uri);
                            startService(deleteCache);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every break in the switch lands here, so an item whose flag or precondition failed is
        // still reported as handled and never reaches the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio244198_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // Keeps the id given in the inflated layout instead of replacing it with an id chosen
            // by the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // A button stays null if the inflated controls do not contain it; the click listener is
        // attached only to buttons that were found.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // The default station is fetched only while the id is still -1.
            stationId = AppInfo.getDefaultStationId(this);
        }

        boolean loadingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was cut off by recreation, which
            // later changes the maximum age passed when loading the playlist.
            if (pendingTrack != null) {
                loadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Only a saved non-null title is written back to the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The extra defaults to -1, meaning no track was asked for.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true; launched from the notification, or
        // recreated with a bundle, gives false.
        shouldAutoPlay = savedInstanceState == null && !startedNotification;

        // If we are still loading/expanding, wait for the playlist manager's broadcast.
        if (Radio244198_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio244198_track_types,
                        R.array.Radio244198_track_files);
            }
            // The spinner runs only for an expansion; a plain load shows none.
            if (Radio244198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Otherwise, we need to load it one way or the other.
        else {
            // Do we need to expand?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio244198_track_types,
                    R.array.Radio244198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Asks the manager to load the saved list with a maximum age of 86400000 ms, one
                // day, or 0 when a track info dialog is open or its fetch is being restored.
                loadPlaylistService(!this.showingTrackInfo && !loadingTrackInfo ?
                        86400000L : 0);
            }
            // No, we just put the playlist together.
            else {
                // Without expansion the playlist is built at once from the four resource arrays
                // under the station path.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio244198/radio_playlist_859611_700909_244198";
                pe = pe.fromResources(this,
                        R.array.Radio244198_track_files,
                        R.array.Radio244198_track_titles,
                        R.array.Radio244198_track_descriptions,
                        R.array.Radio244198_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference via getShuffleMode; repeat starts at
                // OFF for a freshly built list.
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();

                // The service is normally not connected yet here, so any auto-play is usually left
                // to onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the icon color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                Dialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                // These will be filled in later.
                return trackInfoDialog;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and clears the pending item, so
                // a later recreation does not restart it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Only show the share action if it's enabled.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Don't show the refresh action if it's not needed.
        if (needRefreshAction) {
            // The refresh item is kept so the spinner can expand its action view; a spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the field makes start and stop animation requests only record the flag
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are saved before the list is rebuilt by
                // the manager.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // The repeat items act only when a playlist exists; otherwise they fall to the
                    // base class.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                ShuffleMode order = ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, null);
                break;

            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOrder = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOrder, null);
                break;

            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // Prefers the service's now playing text, skipping the no_track placeholder, and
                // appends the URL of its current item when that item has a shareable URL.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service the local current item is described instead.
                    AudioItem shareItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(shareItem);
                }

                // Any path that produced no text falls back to the station name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // We set handled to true for any options that don't need to go further up
        // (e.g., for Settings, it will call through)
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is a heading, a divider line and a text view shown or
                    // hidden together; a null or empty value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the current pass, once the
                                // description text has been laid out and there is room to scroll
                                // to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingTrack != null) {
                // Live streams fetch stream metadata from the item URL. A URL whose previous fetch
                // failed is not fetched again; the dialog then opens with empty metadata.
                if (pendingTrack.type.isLiveStream()) {
                    final String html = pendingTrack.uri;
                    if (isNewHtml(html)) {
                        final AudioItem liveTrack = pendingTrack;
                        TrackInfoListener callback = new TrackInfoListener() {
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(liveTrack, metadata);
                            }

                            public void onError(Exception e) {
                                // A failed URL is remembered, and the dialog still opens with the
                                // item's own title and description.
                                if (isNewHtml(html)) {
                                    lastBadHtml = html;
                                }

                                showTrackInfo(liveTrack, null);
                            }
                        };
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { html });
                    }
                    else {
                        showTrackInfo(pendingTrack, StreamMetadata.empty());
                    }
                }
                else {
                    // For other tracks a failure posts the spinner's removal and an error toast to
                    // the main thread.
                    final AudioItem pendingTrackFinal = pendingTrack;
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(StreamMetadata metadata) {
                            showTrackInfo(pendingTrackFinal, metadata);
                        }

                        public void onError(Exception e) {
                            pendingTask = null;
                            pendingTrack = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(getApplicationContext(), R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Bundled asset tracks are read through a file descriptor from the app's
                    // assets; other tracks are fetched over HTTP with HttpTrackInfoLoader.
                    if (pendingTrackFinal.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackDetailsCallback(this, pendingTrackFinal));
                        pendingTask = assetTask;
                        try {
                            String trackFile = pendingTrackFinal.uri;
                            // Asset tracks live under the playlist folder. For example, with
                            // folder F and file a.mp3 the asset opened is F/a.mp3. An empty or
                            // null folder uses the file name as it is.
                            // A restored fetch can come before the list is loaded again; the
                            // manager still holds it.
                            Playlist owner = playlist != null ? playlist : Radio244198_PlaylistManager.getCurrentPlaylist();
                            String folder = owner != null ? owner.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the spinner is replaced by an error toast.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(getApplicationContext(), R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HttpTrackInfoLoader httpTask = new HttpTrackInfoLoader(new TrackDetailsCallback(this, pendingTrackFinal));
                        pendingTask = httpTask;
                        httpTask.execute(new String[] { pendingTrackFinal.uri });
                    }
                }
            }
            else {
                // Without a pending item, for example after the fetch was cancelled, the spinner
                // is removed with an error toast.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(getApplicationContext(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad loader is refreshed only for an expandable list.
            AdLoader.refresh();

            PlaylistStatus status = Radio244198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent bindIntent = new Intent("com.jalbetix.audio.action.START",
                        null, this, AudioService.class);
                bindIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
            filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalbetix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The null checks guard against registering twice, because onStop sets each receiver
            // back to null after unregistering it.
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for the playlist manager's broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio244198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a connection was made or requested. Clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes them be looked up again, and a null title view makes
        // updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999", shareable URL U gives "Song (A,
     * 1999) U", wrapped in the listening_to string. Missing parts are left out with their commas.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Without a title the URL stands in. With no URL either, the text is empty.
                nowPlayingText = item.uri != null && item.uri.length() > 0 ?
                        item.uri : "";
            }
        }


        // An empty text is returned as it is, so callers can spot it and fall back to the station
        // name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to,
                nowPlayingText) : "";
    }

    /**
     * Second stage of setting a sound: the pending type and index are stored, then external
     * storage write permission is checked. The permission request uses the type as its request
     * code, which onRequestPermissionsResult maps back.
     */
    private void applySoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Before modifying the ringtone through the SetRingtoneService,
        // see if we have permission to write to external storage.
        boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {
            // We don't have permission to write external storage, so we need permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale and then request permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio244198.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No need to show a rationale. Just request permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // We have permission to write external storage, so set the item
            // as a sound for the desired type (ringtone, etc.).
            switch (type) {
                case 1:
                    setItemAsSound(pendingTrackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(pendingTrackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(pendingTrackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylistService(long expiresMillis) {
        // Asks the manager to load the station's JSON playlist file if it is no older than the
        // given age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.jalbetix.Radio244198.PlaylistManager.action.LOAD",
                null, this, Radio244198_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244198_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch at once, so a recreation from here on does not restart it, and
     * posts the dialog work to the main thread because callbacks may call this from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String desc = "";

                    // The test is by identity with the shared empty metadata, so only a real fetch
                    // result adds the song title and the server status text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title is shown below the title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero serverStatus reads as online; the listener, peak, maximum and
                        // bitrate lines follow on separate lines.
                        desc = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so values from an earlier item never
                    // appear in this dialog.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, stores it under
     * "PLAYLIST_MODE" and shows the toast when text is given.
     */
    private void setShuffleMode(ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeStr = order.name();
                // Stored as the enum constant's name, so renaming a ShuffleMode constant
                // invalidates saved values.
                editor.putString("PLAYLIST_MODE", modeStr);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local list directly, then is stored
     * under "REPEAT_MODE"; a null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeStr = mode.name();
                editor.putString("REPEAT_MODE", modeStr);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener receives OK and Cancel and tells them apart by the button value;
     * dismissing with back reaches only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing this activity's list. Example: playing
     * another list shows play here, so a tap hands this list to the service.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(forPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(forPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved cache path exists
     * on disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A null URL is never new, so no fetch is started for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks before opening the system screen where the app can be
     * allowed to modify settings; the answer comes back in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalbetix"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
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

    /**
     * Picks the icon color from the theme's toolbar style when the title color is -1, otherwise
     * uses the given color; toolbarIconColor is then derived from it, and the play, pause and stop
     * icons and both texts are tinted with iconColor.
     */
    private void applyToolbarColor(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeAttrRes = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrRes != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeAttrRes);
                iconColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else {
            iconColor = titleTextColor;
        }

        toolbarIconColor = iconColor;

        int toolbarThemeAttrRes = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrRes != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeAttrRes);
            toolbarIconColor = ThemeUtils.getIconColor(toolbarContext, iconColor);
        }

        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage, a valid index, an item that is not a live stream and, for a
     * ringtone (type 1), a phone radio. The item, the playlist folder and the type are then sent
     * to SetRingtoneService.
     */
    private void setItemAsSound(int indexInPlaylist, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(indexInPlaylist)) {
                    itemToSet = playlist.getItem(indexInPlaylist);
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setSoundIntent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setSoundIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPlaylistActive() {
        // True only when both sides exist and the service's list is the same list as this
        // activity's.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up only on first use and kept in the field after that.
        TextView textView = currentTimeView;
        if (textView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            textView = currentTimeView;
        }
        if (textView != null) {
            textView.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void playTrackAt(int indexInList) {
        // Sets the local index, then reads the item through the adapter, so nothing plays before
        // the adapter exists. The service gets the list with auto-play off and a play intent for
        // the index.
        if (playlist != null) {
            playlist.setCurrentIndex(indexInList);
        }

        AudioItem trackItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(indexInList);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", indexInList);
                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi write the new now playing
                // text.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind, and the
                // controls are synced once the connection arrives.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is stored in statusText even when the view cannot be found, so it still reaches
        // the saved state.
        statusText = titleText;
        TextView titleView = trackTitleView;
        if (titleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            titleView = trackTitleView;
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Takes a sound type (1, 2 or 4), not a menu type. Example: 4 gives the alarm text, while 3
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResId;
        switch (type) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    private void expandPlaylist() {
        // Seeds the manager's current playlist with the path and modes, then starts an EXPAND with
        // the four resource array ids and SAVE_AFTER_EXPANDING, so the result is written to the
        // JSON file and announced by a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.jalbetix.Radio244198.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio244198_PlaylistManager.class);

        // Set up the playlist that should be expanded.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio244198/radio_playlist_859611_700909_244198";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        Radio244198_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio244198_track_files);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio244198_track_titles);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio244198_track_descriptions);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio244198_track_types);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244198_playlist.json");
        intent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and later only swaps its list; the scroll position saved
     * by savePlaybackState is restored, then any pending auto-play request is consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio244198);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track requested by the starting intent takes precedence.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track is started only when the service is stopped, or paused on
                // a different list. In every case the request is dropped afterwards.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is dropped even when playback was not started, so it is acted on at
                // most once.
                autoPlayTrack = -1;
            }
            // Otherwise, start from the first track if auto-play was requested.
            else {
                // Returning here leaves shouldAutoPlay as it is, which is false on this path.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only when a service and a list exist, so a later connect cannot repeat the
            // auto-play.
            shouldAutoPlay = false;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The stored request is cleared in both cases, so a later menu rebuild does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this list. Then it sets the title when the title view
     * was reset, shows the position and starts the one-second progress loop while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormat.format(currentPos));
                }
                else {
                    setCurrentTimeText(FORMATTED_TIME_ZERO);
                }

                // setCurrentTimeText just above looks up the time view, so the loop normally
                // starts when the layout has that view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setCurrentTimeText(FORMATTED_TIME_ZERO);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaybackState() {
        // The first fully visible row is stored, with -1 (no such row) saved as 0, together with
        // the player state and the current index when a list exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preference file for the shuffle and repeat choices, read back by getShuffleMode.
        return getSharedPreferences("com.jalbetix.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins; valueOf throws if it no longer names a constant. Without one, the local
     * list's mode is used, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylist() {
        // The list is handed over through the manager's static current playlist before the SAVE
        // action starts, since the intent carries only the file name.
        Intent intent = new Intent("com.jalbetix.Radio244198.PlaylistManager.action.SAVE",
                null, this, Radio244198_PlaylistManager.class);
        intent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244198_playlist.json");
        Radio244198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before API 23 (M) the setting write permission is not checked at run time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; otherwise the phone type must be
     * something other than none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                PlayerState state = PlayerState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the pause button early, stops blinking and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(FORMATTED_TIME_ZERO);
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(FORMATTED_TIME_ZERO);

                        // Play pause button: show PLAY when not playing
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        // Play pause button: show PAUSE when playing
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, which is shown as 0:00.
                if (seekBar != null) {
                    int currentSeekPosition =
                            intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                }
                else {
                    int currentSeekPosition =
                            intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(currentSeekPosition));
                }
            }
            else if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTxt =
                        intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text is blanked when the
                // player is stopped and the title is not the placeholder.
                if (nowPlayingTxt == null || nowPlayingTxt.length() == 0) {
                    nowPlayingTxt = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTxt = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingTxt);
            }
            else if ("com.jalbetix.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.jalbetix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing message leaves the title as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jalbetix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded lists replace the activity's
     * list and are synced with the service, a failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service gets the new list only if it
                // had no list or was using the old one, so playback of another list is left alone.
                boolean restart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the repeat mode of the old list and the
                // stored shuffle mode carry over.
                RepeatMode repeatMode = getPlaylistRepeatMode();
                ShuffleMode playbackMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio244198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The current repeat mode and the stored playback order are applied to the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncPlaylist();

                    refreshPlaylistView();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on the new list starts the blinking time, as on connect.
                    if (audioService != null && isPlaylistActive()) {
                        PlayerState state = audioService.getState();
                        boolean active = (state == PlayerState.Paused);
                        if (active) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getPlaylistRepeatMode();
                ShuffleMode playbackMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio244198_PlaylistManager.getCurrentPlaylist();
                // Same swap as after a load, without saving, since the expand request already
                // asked the manager to save; the spinner stops even if no list was delivered.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncPlaylist();

                    refreshPlaylistView();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jalbetix.Radio244198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    // Only an expansion error stops the spinner; loading and saving errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Lines the new list up with what the service is playing. A list that does not match and
         * is not the same list makes it return early without updating the service; otherwise the
         * current index is found and the player state is copied.
         */
        private void syncPlaylist() {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();

                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }

                        int newIndex = servicePlaylist.getCurrentIndex();
                        // When the service's own index is missing or points at another item, the
                        // playing item is looked up in the new list by reference, then by URL; -1
                        // leaves the current index as it is.
                        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            newIndex = -1;
                            if (currentItem != null) {
                                // Try to get the index by reference first.
                                newIndex = playlist.indexOf(currentItem);

                                // If that doesn't work, try to get it by URL.
                                if (newIndex == -1) {
                                    newIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }

                        if (playlist.isValidIndex(newIndex)) {
                            playlist.setCurrentIndex(newIndex);
                        }
                    }

                    playlist.playerState = audioService.getState();
                }

                // Also reached when the service has no list, so the new list is handed to it in
                // that case too.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    private RepeatMode getPlaylistRepeatMode() {
        // OFF when there is no list.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with the player
     * state, and returns whether the rows need redrawing. owner must be set before execute, as
     * every access goes through it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio244198 owner;

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean updateList = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean autocache = CacheSettings.isEnabled();
                boolean downloadImmediately = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    boolean self = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // The service's current item counts only when it plays this list; otherwise
                    // the empty item is used, so no row matches.
                    AudioItem current = self ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean match = item.matches(current);
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            // A saved entry whose file is gone, or saved while automatic caching
                            // is off, loses its saved mark.
                            if (cacheItem.saved) {
                                boolean hasSaved =
                                        autocache && owner.isCachedFileOnDisk(cacheItem.fileName);
                                if (!hasSaved) {
                                    owner.cacheService.setSaved(url, false);
                                    updateList = true;
                                }
                            }
                            else {
                                CacheState state = cacheItem.state;
                                // A finished download becomes saved if its file exists with
                                // automatic caching on; otherwise it goes back to NONE.
                                if (state == CacheState.DOWNLOADED) {
                                    boolean justSavedItem =
                                            autocache && owner.isCachedFileOnDisk(cacheItem.fileName);
                                    if (justSavedItem) {
                                        owner.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }

                            CacheState state = cacheItem.state;
                            // With immediate download on, queued downloadable tracks that are not
                            // live streams are started.
                            if (downloadImmediately && state == CacheState.QUEUED) {
                                boolean okToDownload = item.isDownloadable() &&
                                        !item.type.isLiveStream();
                                if (okToDownload) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // We may have switched playlists, or we just don't know
                                // that we aren't playing anymore.
                                boolean isNotPlaying =
                                        !self || !match;
                                if (isNotPlaying) {
                                    owner.cacheService.setStatus(url, CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }

                        // The row being played gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused.
                        if (self && match) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(url, CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setStatus(url, CacheState.PLAYING);
                                }
                                updateList = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(url, CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the disk checks run; play states are not
                    // touched.
                    int count = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                boolean hasSaved =
                                        autocache && owner.isCachedFileOnDisk(cacheItem.fileName);
                                if (!hasSaved) {
                                    owner.cacheService.setSaved(url, false);
                                    updateList = true;
                                }
                            }
                            else {
                                CacheState state = cacheItem.state;
                                if (state == CacheState.DOWNLOADED) {
                                    boolean justSavedItem =
                                            autocache && owner.isCachedFileOnDisk(cacheItem.fileName);
                                    if (justSavedItem) {
                                        owner.cacheService.setSaved(url, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(updateList);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updateView = ((Boolean) result).booleanValue();
            // A cancelled task, or a pass that changed nothing, leaves the rows as they are.
            if (!isCancelled() && updateView && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
