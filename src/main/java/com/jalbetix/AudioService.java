/*
 * Plays the entries of the playlist it holds with a single MediaPlayer, which is built anew for
 * each entry. Start intents carry the commands. A PLAY that names a list it does not hold records
 * the list's id, index and title as pending and fires that list's load PendingIntent.
 * onPlaylistLoaded then hands the list over on the main thread. Every state change goes through
 * setState. setState mirrors the state into the held list, runs the position broadcast only while
 * playing, updates the foreground notification and broadcasts STATE_CHANGED. Completion advances
 * the list. The end of the list, STOP or an error releases the player and stops the service.
 */
package com.jalbetix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current entry of a station's list with MediaPlayer. The screens bind to it, hand it
 * their list and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it answers with local
 * broadcasts and keeps a notification while it plays.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.jalbetix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.jalbetix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.jalbetix.audio.action.STOP";
    private static final String ACTION_NEXT = "com.jalbetix.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.jalbetix.audio.action.PREVIOUS";
    /**
     * Prefix of every outgoing action, for example com.jalbetix.broadcast.STATE_CHANGED.
     */
    private static final String BROADCAST = "com.jalbetix.broadcast.";
    private static final String EXTRA = "com.jalbetix.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks; read and written on the main thread. */
    private static AudioService instance;

    /**
     * Taken from each command that carries it; otherwise the last value is kept. It is sent back
     * with every STATE_CHANGED.
     */
    public int playerType;

    /**
     * Runs on the main thread, like the service's callbacks, so the position broadcasts and the
     * loaded-list hand-over touch fields on a single thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /** The entry last given to the player. */
    private AudioItem currentItem;
    /**
     * Read by setPlaylist to decide whether a newly given list starts at once.
     */
    private boolean autoPlay;
    /** A PLAY for a list the service does not hold waits for that list's id here. */
    private String pendingPlaylistId;
    /**
     * The index and title that a pending PLAY waits to use, with meanings matching the PLAY
     * extras.
     */
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Posts itself again every 1000 ms. setState and release remove it before anything else, so at
     * most one chain runs, and only while the state is Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
            send(intent);
            handler.postDelayed(this, 1000L);
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Preparation is asynchronous, so playback starts here rather than in playCurrent.
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The list's repeat and shuffle modes pick the next entry; -1 is the end.
            if (playlist != null) {
                // The list moves its current index, and playCurrent then plays the new current
                // entry, or stops when there is none.
                playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            }
            playCurrent();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and skip to the next entry.
            return true;
        }
    };

    /**
     * A playlist manager read a list from its file. If the service waits for a list with this id,
     * it takes it and plays the track that was asked for. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Moved to the main thread, where all other service state changes happen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The id must match the pending one, so a load that finishes after the user picked
                // another list, or after a stop, is ignored.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    service.playlist = loaded;
                    // The index parked by PLAY is used; -1 means the list's current entry.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list. The expanded list reaches the service through the
     * screen's setPlaylist, so nothing more is done here.
     */
    public static void onPlaylistExpanded(Playlist template) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only creates the service.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless the state is Playing, which also ensures that player is
            // non-null here.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL tells the list that the user skipped, unlike the AUTOMATIC advance on
                // completion. Without a list, playCurrent stops the service.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
            }
            playCurrent();
        }
        // The service is not restarted after being killed, so a command is never replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still refers to this service, so a newer instance that is already
        // running is not forgotten.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY that names a list the service does not hold loads that list first, through the
     * manager's LOAD intent it carries, and shows its TITLE meanwhile.
     */
    private void play(Intent intent) {
        // A missing index defaults to -1, which means the list's current entry.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // No id, or the id of the list already held, means playing within the held list.
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            play(index);
            return;
        }
        // The old entry is stopped and the old list is marked Stopped directly, because setState
        // leaves the held list alone while an id is pending.
        release();
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        // pendingPlaylistId is already set, so this Preparing reaches the screens and the
        // notification but not the old list.
        setState(PlayerState.Preparing);
        sendNowPlayingText();
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // With no way to load the list, the service stops and broadcasts ERROR, showing the
        // pending title.
        if (load == null) {
            fail();
            return;
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            fail();
        }
    }

    /**
     * Plays the entry at index, or the current one (else the first) for -1. A paused entry
     * resumes; the entry that is already playing goes on.
     */
    private void play(int index) {
        // Clearing the pending id first lets setState update this list again.
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a current index of 3 that is valid stays 3, while an invalid current
            // index gives 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // loaded means the player already holds this entry, with the same uri and type. Paused
        // resumes, and Playing or Preparing carries on untouched; only a different entry is
        // rebuilt from its start.
        boolean loaded = player != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem);
        if (loaded && state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        } else if (!loaded) {
            playCurrent();
        }
    }

    /**
     * Plays the list's current entry from its start; with none (the end of the list) it stops.
     */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // No current entry, such as after the last entry with no repeat, stops playback.
        if (item == null) {
            stop();
            return;
        }
        pendingPlaylistId = null;
        // The previous player is released before a new one is built, so only one MediaPlayer
        // exists at a time.
        release();
        currentItem = item;
        player = new MediaPlayer();
        // The listeners are attached before prepareAsync, so the prepared and error callbacks
        // always reach this entry's player.
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        setState(PlayerState.Preparing);
        // TRACK_CHANGED goes out before the new title, so screens reset first and then show the
        // text.
        send(broadcastIntent("TRACK_CHANGED"));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the list's folder: folder audio with uri a.mp3 opens
                // audio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * releasePlayer sets Stopped, which removes the notification; stopSelf then ends the service
     * once no client is bound.
     */
    private void stop() {
        releasePlayer();
        stopSelf();
    }

    /**
     * Stops on a player error and tells the screens.
     */
    private void fail() {
        // The text is read before stop, because stop clears the pending id and a pending title
        // would then no longer be returned.
        String text = getNowPlayingText();
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, text));
        send(intent);
    }

    /**
     * Leaves the state unchanged and sends no broadcast; callers set the next state themselves.
     */
    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // While it waits for another list, the one it holds is not the one it plays.
        if (playlist != null && pendingPlaylistId == null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            // Posted at once, so the first position goes out immediately and then every second.
            handler.post(positionUpdater);
        }
        updateNotification();
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
    }

    /**
     * In the foreground while there is something to play; the notification opens the screen
     * whose class name is the list's id.
     */
    private void updateNotification() {
        // Leaving the foreground also removes the notification.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        // A pending list's id wins, so the notification opens the screen that is loading rather
        // than the one last played.
        String id = pendingPlaylistId != null ? pendingPlaylistId : playlist != null ? playlist.id : null;
        if (id != null) {
            Intent open = new Intent().setComponent(new ComponentName(getPackageName(), id));
            // Lets the opened screen tell that it was started from the notification.
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void sendNowPlayingText() {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the next PLAY refers to (the same object the screen holds; null is allowed).
     * With autoplay on it also plays the list's current entry.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The current player is not stopped. With autoplay, play(-1) continues the same entry if
        // it is already loaded.
        playlist = newPlaylist;
        if (autoPlay && playlist != null) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The position in the entry in ms, or -1 if there is none.
     */
    public int getPosition() {
        // -1 while preparing or stopped, when the player has no position to report.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while an entry is being prepared, played or paused.
     */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /**
     * True while the entry comes from the network.
     */
    public boolean isStreaming() {
        // True only for a non-asset entry with an http or https uri.
        return isActive() && currentItem != null && currentItem.hasShareableUri();
    }

    public String getNowPlayingText() {
        // While another list loads, its title from the PLAY intent is shown in place of the old
        // entry's title.
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An untitled entry shows its uri, as the list rows do.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The action getters let screens build command intents without their own copies of the
     * strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Has no effect when no list is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops and releases the player and forgets the position, so that the next PLAY starts the
     * entry from its start.
     */
    public void releasePlayer() {
        // Clearing the pending id means a list that finishes loading later will not start
        // playback.
        pendingPlaylistId = null;
        release();
        setState(PlayerState.Stopped);
    }
}
