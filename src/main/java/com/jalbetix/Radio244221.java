/*
 * Plays a radio playlist through a bound audio service and mirrors that service's state on screen.
 * The playlist is built directly from resource arrays, or, when those arrays describe an
 * expandable list, loaded or expanded by Radio244221_PlaylistManager. The manager reports back
 * through local broadcasts, and PlaylistManagerReceiver then installs the result and syncs it with
 * the service. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both. AudioServiceReceiver and a one-second polling runnable keep the buttons, title and
 * time display current. The track context menu leads to a track info dialog filled by background
 * tasks, to setting system sounds behind two permission steps, to sharing, and to cache
 * operations.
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

/**
 * Serves as its own click listener for the transport buttons and as the adapter's track-click and
 * track-menu listener, so AudioListAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Radio244221 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean enabled = true;

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed from
     * it in onStop, so they only receive broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; the register methods check for null, so a
     * repeated onStart cannot register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync cannot report into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. showTrackInfo resets it to 0 for new info,
     * onSaveInstanceState captures it, and a posted scrollTo in onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and carried across recreation through the
     * saved state bundle. setTrackInfo sets artist, album and year to empty strings, so those rows
     * stay hidden unless restored state carries text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running background fetch. It is cancelled when the wait dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and the listener callbacks.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose last info fetch failed, or empty after a success. It is
     * volatile because the fetch listener callbacks write it while the UI thread reads it in
     * isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification, and cleared once the first
     * chance to auto-start track 0 has been taken.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved and restored, and it is compared with the no_track string before the title is cleared.
     */
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheController;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart or
     * playTrackAt from binding twice and lets onStop unbind even if onServiceConnected never ran.
     */
    private boolean serviceBindRequested = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * -1 until onCreate replaces it with the app's default station; the station name is the share
     * text of last resort.
     */
    int stationId = -1;
    boolean showingTrackInfo;

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index survive the
     * permission dialogs and the settings screen in these fields; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so each new message replaces the text of the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarTheme computes them from the toolbar theme or swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Context menu options
    //
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these initial values, only the share item is added to the track context menu; the
     * ringtone, notification and alarm items need their flags set.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;

    /**
     * Visibility phase for the blinking time display, flipped on each blink.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. Task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Started while the service's playback of this playlist is paused and stopped for the other
     * states, making the elapsed time flash to show the pause.
     */
    private BlinkRunner titleBlinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the current phase, then flips it: starting from false, the first call
                // hides the view, the second shows it, and so on.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself one second later only while the service
     * reports playing. A pause or stop therefore ends the chain, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 means the service has no position; setProgress clamps the -1 to the bar's
                    // minimum and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post message again in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the repost is
                    // scheduled on the time view instead.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post message again in one second
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; the later null checks cover the
            // case where get() yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Brings the buttons, title and time in line with the newly bound service before the
            // playlist is reconciled.
            refreshPlaybackUi();

            // A service already paused on this list at bind time gets the blinking time display at
            // once, without waiting for a state broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blink the time display so that the user knows the track is paused
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // Reconciles the local and service playlists. If the service already holds this list,
            // the local field adopts the service's instance so the current index and state are
            // shared. If the service holds an empty list or none, it is given ours. If it holds a
            // different non-empty list, both are left alone.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    if (playlist.isSameAs(srvPlaylist)) {
                        // From here on, the activity and the service work on one Playlist object.
                        playlist = srvPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    // Put our playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default first track.
                // Both markers are cleared so the auto-play happens only once. A track starts only
                // when the service is stopped, or paused on another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Both markers are cleared even when playback was not started, so a later
                    // rebind does not retry.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps a direct reference so menu actions can call the cache service instead of
            // sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it; the merge works on whatever cache is selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio244221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the controller with the connection means a rebind starts from a fresh
            // controller.
            cacheController = null;
        }
    };

    private static String getEventName() {
        // Always yields the same event name, radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Repeat mode lives only on the local playlist; without one it reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Receives the result of the storage permission requests made by setSoundWithPermission, whose
     * request code picks the sound type. On a grant, the stored track index is applied; in every
     * case the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request delivers an empty result array, which counts as a denial
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * themeColor -1 means no swatch accent: the text color of the toolbar theme is used if the
     * theme defines one, otherwise accentColor keeps its earlier value.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }

        // The toolbar text color starts as the accent and is replaced by the theme's icon color
        // for that accent when a toolbar theme exists.
        toolbarTextColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Tints the play, pause and stop icons and colors the title and time texts with the same
        // accent.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        // This local shadows the field, so the field is not filled by this lookup.
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // True if the given stream uri did not fail the last time its info was requested.
    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so a live item without a uri goes straight to empty
        // metadata.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Acts only when the service plays this playlist. An active service updates the time, and the
     * title too while no title view is cached. An inactive one shows 0:00. The buttons are synced
     * in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // playTrackAt and onStop set trackTitleView to null, which makes this refresh
                // rewrite the title from the service.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int currentTime = audioService.getPosition();
                setCurrentTimeText((currentTime != -1) ? TimeFormat.format(currentTime) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second polling chain; progressUpdater keeps reposting while
                    // playing.
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both sides exist and the local list is the same as the service's list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(srvPlaylist))
                return true;
        }

        return false;
    }

    /**
     * The pause button shows only when the service is playing and its list is ours; example:
     * playing another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        // Buttons are looked up lazily because the controls come from an inflated stub and may not
        // exist.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share onOkListener, which tells them apart by the whichButton argument. The
     * cancel listener covers dismissal by the back key or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved in the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * May be called from task callbacks. It clears the task and item at once so the fetch counts
     * as finished, then posts the dialog work to the UI thread handler.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata meta) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the wait dialog first, fills the fields, resets the scroll to the
                    // top, then shows the info dialog. showDialog triggers onPrepareDialog, which
                    // reads these fields.
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(trackItem, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Example: item title Jazz and song title Blue give a title of Jazz, two line separators, then
     * Blue. With no or empty metadata the title is the item title alone and the stream section is
     * empty, so that row is hidden.
     */
    private void setTrackInfo(AudioItem trackItem, StreamMetadata meta) {
        String shoutcastInfo;
        // The metadata is compared by reference with StreamMetadata.empty(), the value the error
        // paths pass in.
        if (meta != null && meta != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = meta.getSongTitle().length() > 0
                    ? trackItem.title + newline + newline + meta.getSongTitle() : trackItem.title;
            // The stream section has five lines: online or offline (serverStatus 0 means offline),
            // current and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcastInfo = getString(meta.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, meta.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * path derived from it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                // The service playlist is checked against the old local list before the new one is
                // installed.
                Playlist.prepare();
                // When the service list still matches the old local list, no index work is needed
                // and only the player state is copied.
                if (!srvPlaylist.matches(playlist)) {
                    // A service playing some unrelated list is left untouched and keeps it.
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = srvPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the service's
                    // current item; otherwise the new list is searched by item, then by uri.
                    // Example: the service plays the track at index 4, and the new list holds it
                    // at 2, so 2 becomes current.
                    if (index == -1 || !AudioItem.areSame(srvPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's player state, so rows can show playing or
                // paused at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service and a list exist and the early return above was not
            // taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A saved preference wins; without one the local list's mode, then the service's, then
     * SEQUENTIAL is used. A saved name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to the local list, the service's list and the shared preferences, so
     * getShuffleMode returns it after a restart.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist srvPlaylist;
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        } else {
            srvPlaylist = null;
        }
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and to the local list, and saves it. getRepeatMode
     * reads only the local list, so the saved value is not read back in this class.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast, errors included, is
     * ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action)) {
                String intentState = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                // The state extra carries a PlayerState constant name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(intentState);
                switch (state) {
                    // A new track is starting: show its title and the pause button, stop blinking,
                    // and reset the bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Refreshes the time and starts the polling chain before forcing the pause
                        // button into view.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinking time display.
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop clears the field.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears any title except the no_track text, so a stopped player does not
                        // keep showing the last track or an error message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Redraws every row, because the row for the current track reflects the player
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.jalbetix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalbetix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalbetix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists from the playlist manager service. LOADED and EXPANDED replace the local
     * list, NOT_LOADED starts an expansion, and ERROR stops the refresh progress for failed
     * expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because it has to
                // compare the service's playlist with the old local playlist. A service with no
                // playlist yet also gets the new one.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from the outgoing list and the preferences before the loaded
                // list replaces it, so the user's choice carries over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list in a static holder rather than in the intent.
                Playlist loadedPlaylist = Radio244221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first, so the new list picks up the service's current track, then
                    // redraw, then save it back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Gives the service the new list when it had none or was still on the old
                    // local list, even if the sync above already did.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Like onServiceConnected: refresh the controls and restart the blinking if
                    // the service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Blink the time display so that the user knows the track is paused
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, except that nothing is saved here and the playback UI is
                // not refreshed; expandPlaylist already asked the manager to save after expanding.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio244221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress ends whether or not a list arrived.
                stopRefreshProgress();
            } else if ("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.jalbetix.Radio244221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String intentStatus = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    // The status extra names a PlaylistStatus constant. Only an expansion failure
                    // changes the screen, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores a placeholder list built by the expander as the manager's current playlist, then asks
     * the manager to expand the resource arrays, save the result to the JSON file, and broadcast
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.jalbetix.Radio244221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio244221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio244221/radio_playlist_859611_700909_244221";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Expanded lists start with repeat OFF; the receiver replaces it with the current repeat
        // mode when the list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio244221_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio244221_track_files);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio244221_track_titles);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio244221_track_descriptions);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio244221_track_types);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244221_playlist.json");
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shows progress at once, or defers it until the refresh menu item exists.
        startRefreshProgress();
    }

    /**
     * The age limit passes through as MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours), or 0
     * when the track info dialog state is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.jalbetix.Radio244221.PlaylistManager.action.LOAD", null, this, Radio244221_PlaylistManager.class);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244221_playlist.json");
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent("com.jalbetix.Radio244221.PlaylistManager.action.SAVE", null, this, Radio244221_PlaylistManager.class);
        managerIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", "Radio244221_playlist.json");
        // The current local list is handed to the manager through its static holder before the
        // save request starts.
        Radio244221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Creates the adapter the first time and only swaps its playlist later, so the row layout and
     * listeners stay in place.
     */
    private void refreshPlaylistView() {
        if(playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio244221));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState; with none saved, the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start any pending auto-play once both the playlist and the audio service are available.
        if (playlist != null && audioService != null) {
            // An explicit track is tried once and autoPlayTrack is cleared. Otherwise track 0 is
            // tried when autoPlayPending is set. With neither, the method returns at once.
            // Playback starts only when the service is stopped, or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            } else {
                return;
            }
            // Reached after either branch ran, so autoPlayPending is cleared even when nothing
            // started.
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track current on the local list, gives the whole list to the service and sends a
     * play intent with the index. The adapter must return an item for that index; otherwise
     * nothing is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio244221.this, audioService.getClass());
            intent.putExtra("com.jalbetix.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces refreshPlaybackUi to rewrite the title from the service.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. The player state name
     * and current track are saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstVisible != RecyclerView.NO_POSITION) ? firstVisible : 0;
            int currentTrack = -1;
            String playerState = "";
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        playerState = playlist.playerState.name();
                        currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared by the shuffle and repeat setters, under a fixed preferences name rather than
        // this activity's own preferences.
        return getSharedPreferences("com.jalbetix.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // From Android 6.0 on, writing system settings needs a separate user grant; earlier
        // versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE (a device
        // with no phone radio) returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows refresh progress on the refresh action, or remembers to do so once the action exists.
    private void startRefreshProgress() {
        // The refresh item's action view is expanded to show progress; the deferred flag is
        // cleared because the request has been met.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a progress request made before the menu existed is not
     * replayed later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the context menu for a track
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each item's id is the track index and its group names the action; onContextItemSelected
        // reads both back. A null track gets the generic menu title and no info item.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                final AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone item also needs a phone radio.
                if (ringtoneMenuEnabled && hasTelephony())
                    menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handles context menu selections
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; an id of -1 goes straight to the superclass.
        final int itemIndex = menuItem.getItemId();
        int groupId = menuItem.getGroupId();
        if (itemIndex != -1) {
            Intent intent;
            switch (groupId) {
                case GROUP_INFO:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // The sound groups need two grants. If system settings can be written, the
                    // storage permission step runs now; otherwise the user is first sent to the
                    // write-settings screen. The request code 1, 2 or 3 carries the sound type
                    // through both steps.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                        return true;
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                        return true;
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                        return true;
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // Shares the selected item's text and link, or the station name when the
                        // item yields no text.
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Radio244221.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio244221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_PLAY:
                case GROUP_PLAY_TRACK:
                    // Plays the chosen track through the same path as a tap on its row.
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the chosen item is the current
                        // track of the list the service is playing.
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Radio244221.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Radio244221.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        boolean changed = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Restarting the current track releases the player and resets its
                            // cached progress to zero; for other tracks only the cached progress
                            // is reset, and only when the cache service is bound.
                            audioService.releasePlayer();

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(itemIndex);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // distinct, because PendingIntents to the same service with equal
                            // intents and equal codes would be shared.
                            final int playRequestCode = RequestCodes.next();
                            final Playlist savedPlaylist = playlist;
                            final String title = selItem.title;
                            // The play intent, wrapped in a PendingIntent, lets the cache service
                            // start playback of this track in this list once the download ends.
                            // The load intent lets it reload the saved playlist first.
                            final Intent sendIntent = new Intent("com.jalbetix.audio.action.PLAY", null, this, AudioService.class);
                            sendIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", itemIndex);
                            sendIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                            if (savedPlaylist != null)
                                sendIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", savedPlaylist.id);
                            sendIntent.putExtra("com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX", Radio244221_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                sendIntent.putExtra("com.jalbetix.extra.TITLE", title);
                            Intent loadIntent = Radio244221_PlaylistManager.createLoadIntent(this, "Radio244221_playlist.json");
                            final int loadRequestCode = RequestCodes.next();
                            sendIntent.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, sendIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes through a started-service intent with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalbetix.extra.FROM_URI", selItem.uri);
                                    downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // A null PendingIntent shows an error but still consumes the menu
                            // click.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Caches the file for offline use without starting playback; live streams and
                // items that cannot be downloaded are skipped.
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(itemIndex);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selItem.uri);
                            } else {
                                intent = new Intent("com.jalbetix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalbetix.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case GROUP_UNCACHE:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selItem = playlist.getItem(itemIndex);
                        if (selItem != null) {
                            audioCacheService.cancelDownload(selItem.uri);
                            return true;
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(itemIndex);
                        if (selItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selItem.uri);
                            } else {
                                intent = new Intent("com.jalbetix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalbetix.extra.FROM_URI", selItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Unknown groups are left to the superclass.
                default:
                    // Leave everything unchanged if nothing has been handled
                    return super.onContextItemSelected(menuItem);
            }
            // Consume the click
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio244221_activity_title);
    }

    @Override
    protected void setContentView() {
        // All audio screens share the audio_main layout; this screen's controls come from a stub
        // inflated in onCreate.
        setContentView(R.layout.audio_main);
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
        // The parent checker is static, so all instances of this activity share it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // A primary color of -1 means the swatch has none, and the controls keep their background.
        // The accent is passed on, and -1 there makes applyToolbarTheme use the theme color.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(colorAccent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio244221_activity_title);
        // The controls stub must be inflated before the buttons are looked up, because they live
        // in radio_controls. An inflated id of View.NO_ID keeps the layout's own id.
        ViewStub stub = findViewById(R.id.music_controls);
        // Only a layout that contains the stub inflates radio_controls; if inflation gives no
        // view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play, pause and stop buttons get this activity as click listener; prev, next and the
        // indicators are handled by onClick too when their views route clicks here.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list uses fixed-size rows and a vertical LinearLayoutManager, which
        // savePlaybackState and refreshPlaylistView use for the scroll position.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }

        boolean wasGettingTrackInfo;
        // wasGettingTrackInfo is true when the info dialog was showing or a fetch item was saved;
        // either way the playlist is loaded without an age limit.
        if (savedInstanceState != null) {
            wasGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                wasGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service is bound.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasGettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent playIntent = getIntent();
        if (playIntent != null) {
            autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = playIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after rotation carries saved state, and a launch from the notification
        // carries the flag; neither auto-starts track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, nothing is built here; its broadcast
        // installs the list once onStart has registered the receiver.
        if (!Radio244221_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create (or re-create) the local Playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio244221_track_types, R.array.Radio244221_track_files);
            if (playlistExpandable) {
                // Force playlist refresh when activity starts if the playlist can actually be expanded.
                needRefresh = true;
                // Example: a fresh launch with no dialog state passes 86400000 (24 hours); a
                // restored info dialog passes 0.
                final long maxAgeMillis = !showingTrackInfo && !wasGettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio244221/radio_playlist_859611_700909_244221";
                Playlist.PlaylistExpander sources = expander.fromResources(this, R.array.Radio244221_track_files,
                        R.array.Radio244221_track_titles, R.array.Radio244221_track_descriptions,
                        R.array.Radio244221_track_types);
                sources.source = Playlist.PlaylistSource.AUTOMATIC;
                sources.shuffleMode = getShuffleMode();
                sources.repeatMode = Playlist.RepeatMode.OFF;
                sources.ownerClassName = getClass().getName();
                playlist = sources.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation, these flags were already restored from the saved state, so they are
            // computed only on a fresh create.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Radio244221_track_types, R.array.Radio244221_track_files);
                playlistExpandable = needRefresh;
            }

            // An expansion that is still running shows refresh progress again.
            if (Radio244221_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Allows the user to control audio volume at any time
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ask for an ad to be loaded...
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // lastRotation is written here; no other code in this file reads it.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the accent come from the toolbar theme's text color.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request for the same container when the superclass signals a delayed
        // load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    private void registerAudioServiceReceiver() {
        // The null check makes the method idempotent across repeated onStart calls; onStop resets
        // the field so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
            filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalbetix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
    }

    private void registerRingtoneReceiver() {
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
    }

    private void registerPlaylistManagerReceiver() {
        // Listens for all five manager broadcast actions, scoped to this screen's action prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalbetix.Radio244221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalbetix.Radio244221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Example: title Song, album A, year 1999 and a shareable uri give Song (A, 1999) followed by
     * the uri, wrapped in the listening_to string. An item with no title yields its uri alone.
     * With neither, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parts join with commas inside one pair of parentheses in album, artist, year
                // order, leaving out the missing ones.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                nowPlaying = title;
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // Empty text is returned as is, so callers can test for it and fall back to the station
        // name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the pending request, then checks the storage permission. If it is missing, a
     * rationale dialog or a direct request is shown and the result arrives in
     * onRequestPermissionsResult. If it is granted, the sound is set at once and the pending state
     * is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio244221.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio244221.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so onRequestPermissionsResult sees
                                        // the same 1, 2 or 3 and sets the matching sound type.
                                        ActivityCompat.requestPermissions(Radio244221.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                ActivityCompat.requestPermissions(Radio244221.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The sound is set later, from the permission result callback.
            return;
        }

        switch (requestCode) {
            case 1:
                // pendingTrackIndex was set from trackIndex at the top of this method.
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for the write-settings grant. On OK, it opens the system screen for this
     * package with request code 50. onActivityResult checks the grant again on return, because
     * that screen reports no result of its own.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalbetix"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen that grants WRITE_SETTINGS.
        if (requestCode == 50) {
            // Once granted, the flow resumes at the storage permission step with the stored code
            // and track; without the grant, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses when external storage is not mounted, when the item is a live stream, or when a
     * ringtone is asked for without a phone radio. Otherwise it hands the item, the playlist
     * folder and the sound type to SetRingtoneService.
     */
    private void setSystemSound(int position, int ringtoneType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            int duration = Toast.LENGTH_LONG;
            if (playlist != null) {
                // An index outside the list counts as a missing item and shows the
                // could-not-get-item toast.
                AudioItem toneItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (toneItem != null) {
                    if (toneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", toneItem);
                        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the stored player type preference into sourceType on each start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Binding here starts the service if needed, through BIND_AUTO_CREATE. The connection then
        // reconciles playlists and runs any pending auto-play.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.jalbetix.audio.action.START", null, Radio244221.this, AudioService.class);
            audioIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        registerAudioServiceReceiver();
        registerRingtoneReceiver();
        registerPlaylistManagerReceiver();
        // Refreshes with the service reference kept from an earlier bind, before the new
        // connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding, since an
        // expansion saves its own result.
        if (playlistExpandable && !Radio244221_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped, so the title is rewritten from the service and the
        // seek bar is looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state on every pause, so refreshPlaylistView can
        // scroll back to it.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here is read back in onCreate. A pending fetch item is saved so the
        // recreated activity loads the playlist without an age limit.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the ad is refreshed and the list reloaded according to
        // the manager's last status: EXPANDED expands again, SAVED loads with a 24-hour age limit,
        // and other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio244221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callbacks cannot post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced to show in the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuShown) {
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
        // The refresh item is kept only for expandable lists; a progress request deferred before
        // the menu existed is replayed now.
        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items to the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The base class also gets to handle this item
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The base class also gets to handle this item
                handled = false;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(Radio244221.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio244221.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // While the service is active, the share text uses its now-playing title (unless
                // it is no_track) plus the current item's link. Otherwise it uses the local list's
                // current item, if one is selected.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // With no usable track text, the station name is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle items, go to the superclass, and its answer is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each show and fills in the content.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated without a parent because the dialog hosts it; the field
                // lets onPrepareDialog and onSaveInstanceState find it later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears the flag, so
                                // onSaveInstanceState stops saving the dialog's scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_WAIT:
                ProgressDialog dialog = new ProgressDialog(Radio244221.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops a running fetch and removes the dialog,
                        // so the next request creates a new one; with no task running, nothing is
                        // done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Title falls back to track_has_no_title. Each optional section (artist, album,
                // year, stream, description) shows its heading, line and text together when its
                // text is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the wait dialog starts the fetch. Live streams are fetched with UrlInfoTask
            // unless the last fetch of the same uri failed, in which case empty metadata shows at
            // once. Assets are read through AssetInfoTask, other items through
            // HttpTrackInfoLoader, and without an item the dialog is removed.
            case DIALOG_WAIT: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            final TrackInfoListener streamListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(StreamMetadata response) {
                                    // A success clears the failure marker; a failure stores the
                                    // uri, so the next request for that stream skips the network
                                    // and shows empty metadata.
                                    lastBadHtml = "";
                                    showTrackInfo(trackItem, response);
                                }

                                @Override
                                public void onError(Exception e) {
                                    lastBadHtml = trackItem.uri;
                                    showTrackInfo(trackItem, StreamMetadata.empty());
                                }

                                @Override
                                public void onCancelled() {
                                    // A cancelled fetch clears the pending state; the wait
                                    // dialog's cancel listener has already removed the dialog.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                }
                            };
                            UrlInfoTask streamTask = new UrlInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, StreamMetadata.empty());
                        return;
                    }
                    trackInfoItem = trackItem;
                    final TrackInfoListener fileListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(StreamMetadata response) {
                            showTrackInfo(trackItem, response);
                        }

                        @Override
                        public void onError(Exception e) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };
                    // Assets are read from the app package, inside the playlist folder when one is
                    // set.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio244221TrackInfoCallback(this, trackItem));
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below then shows the dialog with empty
                            // metadata.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other file item is read over HTTP with the item's uri.
                    HttpTrackInfoLoader httpTask = new HttpTrackInfoLoader(new Radio244221TrackInfoCallback(this, trackItem));
                    trackInfoTask = httpTask;
                    httpTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // Without an item there is nothing to fetch, so the wait dialog is removed on the
                // next turn of the UI thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                break;
            }
        }
    }

    // Button OnClick handler
    @Override
    public void onClick(View view) {
        // Play gives the service this list and starts at the local current index. Pause and stop
        // are forwarded. Prev and next are forwarded when the service plays this list, and
        // otherwise only move the local selection. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Radio244221.this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalbetix.extra.TRACK_INDEX", index);
                    intent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Radio244221.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio244221.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio244221.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moves the selection without starting playback; redrawing all rows shows
                        // the new current track.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio244221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Radio244221.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio244221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * Ids of the managed dialogs, passed to showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Group ids of the track context menu items, set in onCreateTrackContextMenu and switched on
     * in onContextItemSelected.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_UNCACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    // Brings the offline cache state of the playlist's items in line with the files on disk
    // and with the audio service's current track.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Every step reads the playlist and both services through this reference, so it must be
         * set before execute.
         */
        Radio244221 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off, no file counts as available, so every saved entry is
                // unmarked. Example: a saved entry whose file still exists is unsaved anyway.
                boolean keepCached = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // An empty item stands in when another list is running; the checks below also
                    // test playlistIsRunning.
                    boolean playlistIsRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem runningItem = playlistIsRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isRunningItem = item.matches(runningItem);

                            // Only entries the cache service tracks are reconciled against the
                            // disk.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                // Saved entries stay saved only while the cached file exists and
                                // caching is on.
                                if (cache.saved) {
                                    boolean available = keepCached && activity.isCachedFileAvailable(cache.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = keepCached && activity.isCachedFileAvailable(cache.fileName);
                                    if (available) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cache.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsRunning || !isRunningItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The running item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // alone.
                            if (playlistIsRunning && isRunningItem) {
                                if (activity.audioService.isPlaying()) {
                                    // For streaming file, show streaming; otherwise, show playing
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState state = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and downloaded states are
                    // reconciled; queued and playing states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.saved) {
                                    boolean available = keepCached && activity.isCachedFileAvailable(cache.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = keepCached && activity.isCachedFileAvailable(cache.fileName);
                                    if (available) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws all rows only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (result && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
