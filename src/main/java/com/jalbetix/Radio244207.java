/*
 * Runs a radio station screen: it shows a Playlist in a RecyclerView, binds to AudioService to
 * play it, and keeps its controls in step with the service through local broadcasts. onCreate
 * either builds the playlist straight from four resource arrays or asks
 * Radio244207_PlaylistManager to load or expand it, and the result comes back to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. The playlist, audioService and the two auto-play flags are
 * shared between refreshTrackList and the service connection, and whichever runs second with both
 * ready starts playback. Setting a track as a device sound goes from the context menu through the
 * write-settings and storage checks to SetRingtoneService. The track info dialog runs from the
 * progress dialog, through a background lookup, to showTrackInfo.
 */
package com.jalbetix;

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
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate. It also
 * serves as both track callbacks of the AudioListAdapter that refreshTrackList creates, which is
 * why the adapter is built with this activity passed three times.
 */
public class Radio244207 extends AndromoActivity
implements
View.OnClickListener,
AudioListAdapter.OnTrackClickListener,
AudioListAdapter.OnTrackMenuListener
{

    ///////////////////////////////////////////////////////////////////////////
    //
    // Private Interface
    //
    ///////////////////////////////////////////////////////////////////////////


    private static String getEventName () {
        // Yields "radio_event"; callers invoke it next to getActivityTitleForAnalytics after each
        // play action.
        return "Radio".toLowerCase() + "_event";
    }



    /**
     * One checker is shared by all instances of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened, and
     * matched in onActivityResult to resume the pending sound request.
     */
    private static final int REQUEST_CODE_CHECK_SETTINGS = 50;

    private static boolean initialFlag = true;


    /**
     * -1 means no station chosen yet; onCreate swaps in AppInfo's default, and the share actions
     * use it to name the station when nothing else describes the track.
     */
    int stationId = -1;

    /**
     * True from the moment the system asks to retain state across a configuration change until the
     * next onPause resets it.
     */
    private boolean configRetained;

    /**
     * Together with permissionTrackIndex, this remembers a pending sound request (1 ringtone, 2
     * notification, 3 alarm) while dialogs, the settings screen or the permission prompt are up.
     * -1 in both means nothing is pending, and every exit path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the one still on screen instead
     * of queuing another.
     */
    private Toast toast = null;

    /**
     * Inflated when the TRACK_INFO_DISPLAY dialog is created; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * ARGB color used to tint the play, pause and stop icons and to color the title and time texts
     * until a toolbar swatch or theme color replaces it.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Starts equal to iconColor; applyToolbarColor recomputes it from the toolbar theme each time
     * it runs.
     */
    private int themedColor = iconColor;
    /**
     * Background color of the music controls bar, taken from the toolbar swatch when one is ready.
     */
    private int toolbarColor;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Both are created in onCreate; the layout manager is also used to save and restore the scroll
     * position across visits.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It stays null until it is built or loaded, is replaced by the manager's
     * list on each load or expand, and is swapped for the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; every use checks it for null
     * because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * When this is null, the download, delete and reset actions fall back to starting
     * AudioCacheService with an intent, or skip the step.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for context-menu entries. Each is checked both when the menu is built and again
     * when an entry is chosen, so turning one off hides and disables it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    // whether the share action is shown in the toolbar
    private boolean shareMenuVisible = true;
    /**
     * True when refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Chooses between loading through the playlist manager and building the list directly, and it
     * also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;


    ///////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    ///////////////////////////////////////////////////////////////////////////


    private void applyToolbarColor (int swatchColor) {
        // -1 means no swatch color is available, so the toolbar theme's text color is used. If the
        // theme attribute is missing (id 0), iconColor keeps its previous value.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId)
                );
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        // themedColor begins as iconColor and is adjusted only when a toolbar theme exists,
        // letting ThemeUtils pick a color that fits that theme.
        themedColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getIconColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    iconColor
            );
        }

        // Each view may be absent when the controls stub was not inflated, so every lookup is
        // null-checked before tinting.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Before API 23 (M), the write-settings permission is granted at install time, so older
     * devices always report true.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Stores the request first, because the explanation dialog and onRequestPermissionsResult
     * finish asynchronously and only have these fields to find the track. Request codes 1, 2 and 3
     * map to sound types 1, 2 and 4; for example, an alarm request (3) for track 5 ends in
     * setItemAsSound(5, 4).
     */
    private void ensureStoragePermission (int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user. After the user
                // dismisses the explanation, try again to request the
                // permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {

                                // The same listener serves both buttons. Positive re-requests the
                                // permission with the stored code, while negative or any other
                                // button clears the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // try again to request the permission
                                        ActivityCompat.requestPermissions(
                                                Radio244207.this,
                                                new String[] { android.Manifest
                                                        .permission
                                                        .WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // cancel operation
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside touch cancels the dialog without any button, so
                            // the pending request is also cleared here.
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                // cancel operation
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                android.Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The granted path acts at once, using the same code-to-type mapping as
                // onRequestPermissionsResult; code 3 becomes sound type 4 because getSoundTypeName
                // accepts only 1, 2 and 4.
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request finishes synchronously here, so nothing is left pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }


    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge in
     * milliseconds under the MAX_AGE extra. onCreate passes 86400000 (24 hours), or 0 while
     * restoring a track info dialog. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent(
                "com.jalbetix.Radio244207.PlaylistManager.action.LOAD",
                null,
                this,
                Radio244207_PlaylistManager.class
        );

        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.FILENAME",
                "Radio244207_playlist.json"
        );
        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(intent);
    }


    /**
     * Looks up the time view once and caches it; if the controls are absent, the text is dropped
     * silently.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * OK and Cancel share one click listener, so callers must switch on which. Dismissal by back
     * or an outside touch goes only to the cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    /**
     * Builds the share text from the item's tags. For example, title "Song" with no album, artist
     * "Band" and year "1999" gives "Song (Band, 1999)". A shareable uri is appended after a space,
     * and without a title the uri alone is used.
     */
    private String describeNowPlaying (AudioItem item) {

        String message;

        message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumFlag = (album != null && album.length() > 0);
                boolean artistFlag = (artist != null && artist.length() > 0);
                boolean yearFlag = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one tag is non-empty, and the
                // first tag present carries no leading comma.
                if (albumFlag || artistFlag || yearFlag) {
                    title += " (";

                    if (albumFlag) {
                        title += album;
                        if (artistFlag) {
                            title += ", " + artist;
                        }
                        if (yearFlag) {
                            title += ", " + year;
                        }

                    } else if (artistFlag) {
                        title += artist;
                        if (yearFlag) {
                            title += ", " + year;
                        }

                    } else if (yearFlag) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += (" " + item.uri);
                    } else {
                        title = item.uri;
                    }
                }
                message = title;

            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string; a null item, or one with neither
        // title nor source, gives an empty text.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";

    }


    /**
     * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE, kept apart from the
     * activity's own getPreferences file, which stores the scroll and track state.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences(
                "com.jalbetix.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * A saved preference wins; otherwise the playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. A saved string that names no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Sound types are 1, 2 and 4, not the request codes 1 to 3; any other value throws, so callers
     * must convert alarm request 3 to type 4 first.
     */
    private String getSoundTypeName (int soundType) {
        int id;

        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }


    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }


    /**
     * True only when the service is bound, a playlist exists and the service's list isSameAs this
     * one. It gates the transport controls, the now-playing display and every AudioServiceReceiver
     * broadcast.
     */
    private boolean isPlayingPlaylist () {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * When the refresh item does not exist yet, progressWhenReady is set so that
     * onCreateOptionsMenu starts the progress once the menu is built.
     */
    private void startRefreshProgress () {
        boolean waitFlag = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitFlag = false;
        }
        progressWhenReady = waitFlag;
    }


    /**
     * Also clears progressWhenReady, so a recreated menu does not start progress again.
     */
    private void stopRefreshProgress () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Creates the adapter on first use with this playlist and the row layout, and later calls only
     * swap the playlist. It then restores the saved scroll index and runs any pending auto-play.
     */
    private void refreshTrackList () {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio244207
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        SharedPreferences prefs = getPreferences(
                Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playing;
            // This path covers a playlist that arrives after the service connected. Playback
            // starts only if the service is stopped, or paused on a different list. For example, a
            // service paused on this same list is left alone, but the flags are still cleared so
            // the service connection cannot auto-play later.
            if (pendingAutoPlayTrack >= 0) {
                // received track list after service startup
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoStartPending = false;

            } else if (autoStartPending) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }

    }


    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * because only the filename travels in the intent.
     */
    private void savePlaylist () {
        Intent svc = new Intent(
                "com.jalbetix.Radio244207.PlaylistManager.action.SAVE",
                null,
                this,
                Radio244207_PlaylistManager.class
        );

        svc.putExtra(
                "com.jalbetix.PlaylistManager.extra.FILENAME",
                "Radio244207_playlist.json"
        );
        Radio244207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }


    /**
     * Writes the first fully visible row, the player state and the current track index.
     * NO_POSITION (nothing fully visible) is stored as 0, and nothing is written when the layout
     * manager is missing. commit writes synchronously, so the data is stored before onPause
     * returns.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // store scroll position
            SharedPreferences prefs = getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(
                            "listIndex",
                            firstVisiblePosition
                    );
                    if (playlist != null) {
                        // store current playing state
                        prefsEditor.putString(
                                "playerState",
                                playlist.playerState.name()
                        );
                        // store currently playing track index
                        prefsEditor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still carries
     * the latest title.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * The pause button shows only when playback is running on this playlist; in every other case,
     * including another list playing, the play button shows.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Does nothing unless the service plays this list. The title is written only when the cached
     * view is null, which playTrack and onStop arrange, so ticks do not overwrite broadcast
     * titles. A position of -1 shows "0:00", and while playing it starts the one-second progress
     * ticker.
     */
    private void updateNowPlaying () {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Requires trackList to exist. The adapter's item is used only to confirm that the index is
     * valid before the playlist and a play intent carrying the index go to the service. Clearing
     * trackTitleView makes the next updateNowPlaying rewrite the title.
     */
    private void playTrack (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.jalbetix.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            // If the service is not bound yet, the intent also binds it; onServiceConnected then
            // calls updateNowPlaying, so it is skipped here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }



    /**
     * Builds an empty playlist shell with the same path, source, modes and owner as onCreate's
     * fixed list, and hands it to the manager. The intent carries the four resource arrays, the
     * save filename and save-after-expanding. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both end the refresh progress started here.
     */
    private void expandPlaylist () {
        Intent intent = new Intent(
                "com.jalbetix.Radio244207.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio244207_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio244207/radio_playlist_859611_700909_244207";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio244207_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio244207_track_files
        );
        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio244207_track_titles
        );
        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio244207_track_descriptions
        );
        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio244207_track_types
        );

        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.FILENAME",
                "Radio244207_playlist.json"
        );
        intent.putExtra(
                "com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        startRefreshProgress();
    }


    /**
     * OFF when no playlist exists yet.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode () {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    /**
     * Moves the service onto newPlaylist while keeping the track it is playing. If the service
     * holds a list that neither matches the current field nor isSameAs the new one, nothing is
     * handed over. Otherwise the now-playing item is located in the new list, by object and then
     * by uri, and it becomes the current index.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Reset playlist to that currently playing to update any changes to
            //  shuffle or repeat modes, etc.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item. For example, if track X sat at index 3 before an
                    // expansion and at 5 after, the lookup by item or uri resolves to 5.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // look up the now playing item, then its source
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        // Set current playing track before resetting the
                        //  playlist reference.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied across so the new list reports the same
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Needs mounted external storage, a playlist and a valid index. It refuses live streams, and
     * refuses ringtones on devices without telephony. The result is reported by
     * SetRingtoneService, which receives the item, the playlist folder and the sound type.
     */
    private void setItemAsSound (int trackIndex, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Radio244207.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(
                                Radio244207.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtone);

                } else {
                    Toast.makeText(
                            Radio244207.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();

                }
            } else {
                Toast.makeText(
                        Radio244207.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        } else {
            Toast.makeText(
                    Radio244207.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // OnTrackClickListener interface
    //
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public final void onTrackSelected (int trackIndex) {
        // Negative indices are ignored, so the adapter may pass -1 for a row without a track.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();

    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // OnTrackMenuListener interface
    //
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group is the action, which lets
        // onContextItemSelected recover both. An index that is not valid, or a missing playlist,
        // leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GroupIDs.TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GroupIDs.RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GroupIDs.NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GroupIDs.ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GroupIDs.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Private Types
    //
    ///////////////////////////////////////////////////////////////////////////


    private static class GroupIDs {
        /**
         * Context-menu group ids; onContextItemSelected switches on them, so each value must stay
         * unique.
         */
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD_FILE = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int PLAY_TRACK = 14;
        public static final int REPLAY_TRACK = 15;
        public static final int PAUSE_CURRENT = 16;
        public static final int STOP_CURRENT = 17;
        public static final int RESET_TRACK = 18;
        public static final int DELETE_CACHED_FILE = 19;
    }


    /**
     * Ids passed to showDialog, then dispatched in onCreateDialog and onPrepareDialog.
     */
    private static class DialogIDs {
        public static final int TRACK_INFO_DISPLAY = 2;
        public static final int TRACK_INFO_PROGRESS = 3;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle Overrides
    //
    ///////////////////////////////////////////////////////////////////////////


    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio244207_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }


    @Override
    protected boolean isParentReachable () {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray () {
        // The class names that count as parents of this screen come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity () {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }


    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }


    /**
     * After the system write-settings screen closes, a granted permission continues the pending
     * request into the storage check; otherwise the request is dropped. Every result is still
     * passed to super.
     */
    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_CHECK_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }


    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick (View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Hands this playlist to the service and starts it at the playlist's current index, or at
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                i.putExtra(
                        "com.jalbetix.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );
                i.putExtra(
                        "com.jalbetix.extra.PLAYER_TYPE",
                        3
                );
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();

            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go through the service.
            // Otherwise only the local index moves, and the rows are redrawn to show the new
            // selection.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming the
            // new mode.
            switch (getPlaylistRepeatMode()) {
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


    /**
     * The item id carries the track index set in onCreateTrackContextMenu; -1 means the item was
     * not one of these entries and goes straight to super.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean handled = true;
        Intent sendIntent;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound requests use codes 1, 2 and 3. When the write-settings permission is missing,
            // the request detours through the settings screen, and onActivityResult later resumes
            // it into ensureStoragePermission.
            case GroupIDs.RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case GroupIDs.NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case GroupIDs.ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case GroupIDs.SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // An item that describes to nothing falls back to "listening to" the
                            // station name, as the toolbar share does.
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to,
                                        AppInfo.getStationName(this, stationId)
                                );
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    Radio244207.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                            sendIntent = null;
                        }
                    } else {
                        Toast.makeText(
                            Radio244207.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                        sendIntent = null;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case GroupIDs.TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(id);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();

                        this.trackInfoItem = trackInfoItem;
                        showDialog(DialogIDs.TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Builds a PendingIntent that, when fired, plays this track in this playlist, carrying
            // a nested PendingIntent that reloads the saved playlist file. The download is queued
            // through the bound cache service or a DOWNLOAD intent. Each PendingIntent gets its
            // own RequestCodes.next() value, so the system does not merge it with another of the
            // same shape.
            case GroupIDs.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        String title = downloadItem.title;
                        Intent playIntent = new Intent(
                                "com.jalbetix.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.jalbetix.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.jalbetix.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.jalbetix.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra(
                                "com.jalbetix.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio244207_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalbetix.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio244207_PlaylistManager.createLoadIntent(
                                this,
                                "Radio244207_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.jalbetix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent(
                                        "com.jalbetix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                download.putExtra("com.jalbetix.extra.FROM_URI", downloadItem.uri);
                                download.putExtra("com.jalbetix.extra.AUTOPLAY", true);
                                download.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    Radio244207.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Downloads without auto-play; as with download-and-play, live streams and items that
            // cannot be downloaded are skipped.
            case GroupIDs.DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.jalbetix.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            download.putExtra("com.jalbetix.extra.FROM_URI", downloadItem.uri);
                            download.putExtra("com.jalbetix.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case GroupIDs.CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioInfo = playlist.getItem(id);
                    if (audioInfo != null) {
                        audioCacheService.cancelDownload(audioInfo.uri);
                    }
                }
                break;
            case GroupIDs.PLAY_TRACK:
            // Both entries restart the track through playTrack.
            case GroupIDs.REPLAY_TRACK:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            case GroupIDs.PAUSE_CURRENT:
                // Pause and stop act only when the chosen row is the track the service is playing
                // from this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case GroupIDs.STOP_CURRENT:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // For the track currently playing, the player is released and its saved progress reset
            // to 0. For any other track, only the stored progress is reset, and only with a bound
            // cache service. Rows are redrawn when either happened.
            case GroupIDs.RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GroupIDs.DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(id);
                    if (cachedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(cachedItem.uri);
                        } else {
                            Intent delete = new Intent(
                                    "com.jalbetix.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            delete.putExtra("com.jalbetix.extra.FROM_URI", cachedItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        // Groups not listed above fall through to super.
        return handled ? true : super.onContextItemSelected(item);
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio244207_activity_title);

        // Fills the controls stub with the radio layout. NO_ID leaves the inflated root's own
        // layout id in place instead of overriding it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and reused by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler must be present in audio_main; fixed size lets it skip relayout when only
        // row contents change.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }

        boolean dialogFlag = false;
        // The keys read here must match those written in onSaveInstanceState. dialogFlag ends true
        // if the info dialog was showing or a lookup was still pending, and that forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {

            dialogFlag = savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
            );
            showingTrackInfo = dialogFlag;

            lastBadUrl = savedInstanceState.getString(
                    "LastBad7Html"
            );

            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo"
            );
            if (trackInfoItem != null) {
                dialogFlag = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle"
            );

            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum"
            );

            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist"
            );

            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear"
            );

            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast"
            );

            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription"
            );

            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0
            );

            statusText = savedInstanceState.getString(
                            "StatusText"
            );

            // Restores the title text through setTrackTitle so the view shows it and statusText
            // stays set.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );

            needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction"
            );

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable"
            );

        }

        // AutoPlayTrack names a track to play once both the list and the service are ready. A
        // plain start auto-plays track 0, but recreation or an open from the notification does
        // not; for example, a rotation brings a saved state and so skips auto-start.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false
            );
        }
        autoStartPending = (
                savedInstanceState == null
                        && !fromNotification
        );

        // When the manager is already loading or expanding, no second request is made, because the
        // result will arrive through the receiver that onStart registers. The expandable flags are
        // computed only on a fresh start, since otherwise they come from the saved state.
        if (Radio244207_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio244207_track_types,
                        R.array.Radio244207_track_files
                );
            }
            if (Radio244207_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio244207_track_types,
                    R.array.Radio244207_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // A saved list up to a day old is accepted; restoring an info dialog asks for max
                // age 0 instead.
                long maxAgeMillis = 86400000L;   // 24 hours
                if (showingTrackInfo || dialogFlag) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The path and the four resource arrays must match those in expandPlaylist, or
                // a fixed and an expanded list built from the same data would differ.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio244207/radio_playlist_859611_700909_244207";
                expander = expander.fromResources(
                        this,
                        R.array.Radio244207_track_files,
                        R.array.Radio244207_track_titles,
                        R.array.Radio244207_track_descriptions,
                        R.array.Radio244207_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, rootLayout);

        // The rotation is captured once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // initialize display rotation
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);

    }


    /**
     * The display dialog shows the inflated info view, and both OK and cancel clear
     * showingTrackInfo so it is not restored later. The progress dialog's cancel stops a running
     * lookup and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog (int id) {

        Dialog dialog;
        switch (id) {
            case DialogIDs.TRACK_INFO_DISPLAY:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DialogIDs.TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DialogIDs.TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * The share action is pinned to the toolbar or removed. The refresh action is kept only when
     * needRefresh is set, and any progress requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // refreshMenuItem is what startRefreshProgress and stopRefreshProgress act on, so it
            // is nulled whenever the item is removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same container that onCreate uses.
        LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, rootLayout);
    }


    /**
     * Cancels any info lookup and drops the service reference so no late callback reaches a
     * destroyed screen.
     */
    @Override
    protected void onDestroy () {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()){
            // The scroll and track state are saved before expanding, so refreshTrackList can
            // restore the position once the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String message = "";
                // While the service is active, the text is the now-playing title, unless it is the
                // no_track placeholder, followed by the item's shareable uri. Otherwise the
                // playlist's current item is described, and if both give nothing the station name
                // is used.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlayingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        message = describeNowPlaying(nowPlayingItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            AppInfo.getStationName(this, stationId)
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // The shuffle items pass null, so no toast appears. handled stays false, so the item
            // also reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise super sees
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll row and track state are stored before the screen can
        // be killed.
        savePlaybackState();

        configRetained = false;
    }


    /**
     * For the display dialog, fills the view from the trackInfo fields, showing each section's
     * heading, divider and text only when its value is non-empty. It returns early unless the
     * dialog is meant to be showing.
     */
    @Override
    protected void onPrepareDialog (int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DialogIDs.TRACK_INFO_DISPLAY) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                String trackTitle = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                }
                titleTextView.setText(trackTitle);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumTitleLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTitleTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumTitleLineView != null) {
                    albumTitleLineView.setVisibility(View.VISIBLE);
                }
                if (albumTitleTextView != null) {
                    albumTitleTextView.setText(trackInfoAlbum);
                    albumTitleTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumTitleLineView != null) {
                    albumTitleLineView.setVisibility(View.GONE);
                }
                if (albumTitleTextView != null) {
                    albumTitleTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // scrollTo is posted so it runs after layout, when the restored description
                    // has a height to scroll within.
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
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (dialogId == DialogIDs.TRACK_INFO_PROGRESS) {
            // The item is copied into a final local for the callbacks, because the field is
            // cleared when a lookup ends. A live stream whose url equals the last failed one skips
            // the network and shows empty metadata.
            final AudioItem finalPendingItemInfo = trackInfoItem;

            if (finalPendingItemInfo != null) {
                if (finalPendingItemInfo.type.isLiveStream()) {
                    if (isNewBadUrl(finalPendingItemInfo.uri)) {
                        trackInfoItem = finalPendingItemInfo;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo (final StreamMetadata trackInfo) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run () {
                                            removeDialog(DialogIDs.TRACK_INFO_PROGRESS);
                                            if (trackInfo != null && trackInfo.serverStatus != 0) {
                                                // is online
                                                showTrackInfo(finalPendingItemInfo, trackInfo);
                                            } else {
                                                // is offline, or the lookup failed
                                                showTrackInfo(finalPendingItemInfo, trackInfo);
                                                // Recording the failed url lets the next request for
                                                // the same stream skip the lookup.
                                                lastBadUrl = finalPendingItemInfo.uri;
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(finalPendingItemInfo.uri);
                    } else {
                        showTrackInfo(finalPendingItemInfo, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = finalPendingItemInfo;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo (final StreamMetadata info) {
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogIDs.TRACK_INFO_PROGRESS);

                                        showTrackInfo(finalPendingItemInfo, info);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are joined with the playlist folder when one is set; for
                    // example, folder "music" and file "a.mp3" open "music/a.mp3". If the asset
                    // cannot be opened, the dialog still appears with only the item's own title
                    // and description.
                    if (finalPendingItemInfo.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoReceiver(this, finalPendingItemInfo));
                        infoTask = assetInfoTask;
                        try {
                            String filename = finalPendingItemInfo.uri;
                            String folder = playlist.folder;
                            String filepath = filename;
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filename;
                            }
                            assetInfoTask.execute(getAssets().openFd(filepath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogIDs.TRACK_INFO_PROGRESS);

                                        showTrackInfo(finalPendingItemInfo, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets have their info read from the uri by the HTTP
                        // loader.
                        HttpTrackInfoLoader httpTrackInfoLoader = new HttpTrackInfoLoader(new TrackInfoReceiver(this, finalPendingItemInfo));
                        infoTask = httpTrackInfoLoader;
                        httpTrackInfoLoader.execute(finalPendingItemInfo.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogIDs.TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {

        // Codes map to sound types as in ensureStoragePermission (3 becomes 4), and the track
        // comes from the stored permissionTrackIndex. Only the first result is checked because a
        // single permission was requested.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later request starts clean.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


    @Override
    protected void onRestart () {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio244207_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the upcoming destruction is a configuration change; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, and its presence makes onCreate
        // force a fresh load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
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
    protected void onStart () {
        super.onStart();

        // Refreshed on every start so a changed player preference is picked up.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action so the service exists before anything plays. The connection
        // sets audioService later, so updateNowPlaying at the end of this method does nothing
        // until it arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent startIntent = new Intent(
                    "com.jalbetix.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra(
                    "com.jalbetix.extra.PLAYER_TYPE",
                    3
            );
            bindService(
                    startIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Receivers are registered only when their field is null; onStop nulls each field after
        // unregistering, so every start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.jalbetix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalbetix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.jalbetix.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalbetix.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plmFilter = new IntentFilter(
                    "com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.jalbetix.Radio244207.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plmFilter);
            }
        }

        updateNowPlaying();
    }


    @Override
    protected void onStop () {
        super.onStop();

        // A list the manager is already saving or expanding is not saved again.
        if (playlistExpandable && ! Radio244207_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight (serviceStarting), since bindService was
        // called for it.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and so updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }


    /**
     * Track info state: filled by showTrackInfo, read by onPrepareDialog, and carried across
     * recreation through the saved instance state.
     */
    boolean showingTrackInfo;

    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * The last stream url whose lookup reported offline or failed; isNewBadUrl compares against it
     * to skip repeat lookups. volatile makes each write visible to other threads.
     */
    volatile String lastBadUrl;

    /**
     * The title text last shown, kept so it survives recreation under the "StatusText" key.
     */
    private String statusText;

    @Override
    protected void onToolbarSwatchReady (int swatchColor,
                                         int textSwatchColor) {

        // -1 means no swatch. The cast expects the inflated controls root to be a LinearLayout,
        // and any other view type would throw ClassCastException.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                LinearLayout controls = (LinearLayout) musicControls;
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text swatch tints the icons; a value of -1 falls back to the theme color in
        // applyToolbarColor.
        applyToolbarColor(textSwatchColor);

    }


    /**
     * The override runs nothing and does not call super.
     */
    @Override
    protected void onUserLeaveHint () {}


    /**
     * Clears the lookup state at once, then updates the dialog on the UI thread. With real
     * metadata, the title gains the song title after two line breaks; for example, "Station" and
     * "Tune" give "Station", a blank line and "Tune". The server block lists status, listeners,
     * peak, maximum and bitrate. Artist, album and year are always blanked, and the description
     * comes from the item.
     */
    void showTrackInfo (final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(DialogIDs.TRACK_INFO_PROGRESS);

                    // StreamMetadata.empty() is compared by identity. The shared empty instance
                    // means no metadata, and only the item's title is shown.
                    if (info != null && info != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += eol + eol + info.getSongTitle();
                        }

                        // show SHOUTcast metadata
                        trackInfoShoutcast = ((info.serverStatus != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DialogIDs.TRACK_INFO_DISPLAY);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }


    /**
     * False for a null url or one equal to lastBadUrl; any other url counts as new.
     */
    private boolean isNewBadUrl (String url) {
        boolean answer = true;
        if (url == null || url.equals(lastBadUrl)) {
            answer = false;
        }
        return answer;
    }


    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen for the package. The result comes back to onActivityResult under
     * REQUEST_CODE_CHECK_SETTINGS, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission (int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent manageSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageSettings.setData(Uri.parse("package:com.jalbetix"));
                                startActivityForResult(manageSettings, REQUEST_CODE_CHECK_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // cancel operation
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        // cancel operation
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Null or empty messages are ignored, which lets callers pass null to change a mode without a
     * toast.
     */
    private void showToast (String message) {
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


    /**
     * Applies the mode to the service and the playlist, and persists it as REPEAT_MODE; any toast
     * text is shown last.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        showToast(toast);
    }


    /**
     * Also edits the service's own playlist object, so a running list changes order without being
     * handed over again. PLAYLIST_MODE is the key that getShuffleMode reads first.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        showToast(toast);
    }


    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * autoStartPending asks for track 0 on a plain launch, and pendingAutoPlayTrack (-1 for none)
     * names a track from the launching intent. The first of refreshTrackList and
     * onServiceConnected with both list and service ready acts on them and clears both.
     */
    private boolean autoStartPending;
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference yields the
            // AudioService; any other binder type makes this cast throw.
            ServiceBinder sBinder = (ServiceBinder) binder;

            audioService = (AudioService) sBinder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            // A service paused on this list starts the blinking time display at once instead of
            // waiting for a broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // When the service already holds a non-empty list that isSameAs ours, its instance is
            // adopted, so index and state changes made by the service show here. With no list or
            // an empty one, ours is handed to the service instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs here when the playlist was ready before the service connected.
                // refreshTrackList does the same when the playlist arrives after the service. Each
                // path clears both flags, so only the first one to have both acts.
                // Neither interrupts the service unless it is stopped, or paused on another list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    // received track index to auto-play
                    if (idle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder) binder;

            // Chooses the shared cache file, then merges this station's own cache file into it.
            audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio244207_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears the bound flag and drops the cache controller.
            cacheController = null;
        }
    };


    /**
     * Mirrors service broadcasts onto the controls. Each one is ignored unless the service plays
     * this list. STATE_CHANGED must carry the name of a PlayerState constant, because valueOf
     * throws on anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.jalbetix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalbetix.extra.STATE");
                intent.getIntExtra("com.jalbetix.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // A new track is starting, so the title is refreshed, the pause button shows,
                    // blinking stops and the seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar is first looked up here. A stopped player clears any title
                    // except the no_track text, so a stale song name does not linger.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and blinks the time until the next state change
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalbetix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is formatted as elapsed time; the seek bar moves too once it
                // has been found.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition =
                            intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message =
                        intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped, a real title is
                // blanked unless the placeholder is already showing.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);

            } else if ("com.jalbetix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalbetix.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.jalbetix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalbetix.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * Applies the playlist manager's results. The service takes the new list only if it had none
     * or was playing the list this one replaces, and that test runs before the field is swapped.
     * The repeat and shuffle modes are likewise read from the old list first and copied onto the
     * new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playbackOrder;
            Playlist svcPlaylist;
            boolean replaceServicePlaylist;
            String action = intent.getAction();

            if ("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                replaceServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getPlaylistRepeatMode();
                playbackOrder = getShuffleMode();
                svcPlaylist = Radio244207_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved back right away; the expanded branch skips this
                    // because the expand request asked the manager to save after expanding.
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create list and expand
                expandPlaylist();

            } else if ("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                replaceServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getPlaylistRepeatMode();
                playbackOrder = getShuffleMode();
                svcPlaylist = Radio244207_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager returned no list, so the refresh spinner
                // never stays on.
                stopRefreshProgress();

            } else if ("com.jalbetix.Radio244207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalbetix.Radio244207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // The status extra must name a PlaylistStatus constant; only an expanding error
                // needs action, which is to stop the refresh progress.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }

        }

    }


    private AudioCacheController cacheController;


    /**
     * Reconciles the cache records of every playlist track with the files on disk and with the
     * player. owner must be set before execute, since every step reads through it. The result is
     * whether any record changed, and cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio244207 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean hasChanges = false;
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playing
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistLength = owner.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String src = audioItem.uri;
                            boolean isNowPlaying = audioItem.matches(nowPlayingItem);
                            if (owner.audioCacheService.isTracked(src)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(src);
                                CacheItem.CacheState status;
                                // A saved record whose file is missing, or with caching disabled,
                                // is marked unsaved. A DOWNLOADED record becomes saved when its
                                // file exists, and otherwise goes back to NONE.
                                if (cacheItem.saved) {
                                    boolean exists = (cacheEnabled
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        owner.audioCacheService.setSaved(src, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setSaved(src, true);
                                    } else {
                                        owner.audioCacheService.setStatus(src, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                status = cacheItem.state;
                                // With auto-download on, queued tracks are downloaded, excluding
                                // live streams and items that cannot be downloaded.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    // download queued track
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // mark as stopped unless it is the now playing item
                                    if (!playing || !isNowPlaying) {
                                        owner.audioCacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // update initial state of now playing item (playing, paused, etc.)
                            if (playing && isNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.audioCacheService.setStatus(src, state);
                                    hasChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setStatus(src, state);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run, and no playing
                    // state is touched.
                    int playlistLength = owner.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String src = audioItem.uri;
                            if (owner.audioCacheService.isTracked(src)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(src);
                                boolean exists;
                                if (cacheItem.saved) {
                                    exists = (cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        owner.audioCacheService.setSaved(src, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = (cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setSaved(src, true);
                                    } else {
                                        owner.audioCacheService.setStatus(src, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }

                return new Boolean(hasChanges);

            } else if (owner.playlist != null) {
                AudioCacheService cachingService = owner.audioCacheService;
            }

            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled task makes no UI change; otherwise the rows are redrawn only when a
            // record changed.
            if (! isCancelled()) {
                if (hasChanges
                        && owner.trackList != null) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioReceiver;



    /**
     * Shows the elapsed time once a second, posting itself again only while the service plays. A
     * position of -1 shows "0:00". When no seek bar was found it reposts through currentTimeView,
     * which must then exist.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekMillis = audioService.getPosition();
                if (seekMillis != -1) {
                    seekBar.setProgress(seekMillis);
                    setCurrentTimeText(TimeFormat.format(seekMillis));
                } else {
                    seekBar.setProgress(seekMillis);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int seekMillis = audioService.getPosition();
                if (seekMillis != -1) {
                    setCurrentTimeText(TimeFormat.format(seekMillis));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each run flips the time view's visibility. The paused handlers start the blinker, and the
     * preparing, playing and stopped handlers stop it and force the view visible again.
     */
    private BlinkRunner progressBlinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE
                );
                titleBlinkVisible =!titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;


    /**
     * Created on the thread that builds the activity, so runnables posted by the background
     * lookups run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set only while the refresh action is in the menu; null means progress requests wait in
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar, so the next
     * use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;


}
