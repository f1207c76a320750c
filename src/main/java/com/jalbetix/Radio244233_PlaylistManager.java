package com.jalbetix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio244233_PlaylistManager extends IntentService {
    /**
     * Work runs on one worker thread, one intent at a time; only ACTION_CANCEL also acts ahead of
     * the queue, in onStartCommand. Action and broadcast names use this prefix, which differs from
     * EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.jalbetix.Radio244233.PlaylistManager.";

    /**
     * Action to save the current playlist using the filename supplied.
     * @see #getActionPrefix()
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to load a {@link Playlist} using the filename supplied.
     * @see #getActionPrefix()
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to expand the current Playlist using the supplied resource arrays.
     * @see #getActionPrefix()
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to cancel an operation that may be in progress.
     * @see #getActionPrefix()
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Prefix used for constructing intent broadcasts.
     * @see #getActionPrefix()
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * When a {@link Playlist} has been loaded this intent is broadcast.  The name of the Playlist
     * file can be obtained using the extra {@link #FILENAME_EXTRA} and the Id of the Playlist using
     * {@link #PLAYLIST_ID_EXTRA}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * When a {@link Playlist} has been expanded, this intent is broadcast.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * When a {@link Playlist} has been saved this intent is broadcast.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * When an error occurs either saving, loading or expanding a playlist this intent is broadcast.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * When no playlist can be loaded using the specified filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so build them only through
     * these constants.
     */
    private static final String EXTRA_PREFIX = "com.jalbetix.PlaylistManager.";

    /**
     * The maximum age of an existing playlist in milliseconds. If no value for this
     * property is supplied, {@link #DEFAULT_MAX_AGE_MILLISECS} is used.
     * @see #createLoadIntent(android.content.Context, String)
     */
    public static final String MAX_AGE_MILLISECS_EXTRA =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The filename of the playlist to load, expand or save depending on the Action.
     */
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Contains the playlist Id of the newly loaded or expanded Playlist
     */
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Contains the current status of the PlaylistManager. If an error occurs, this property
     * is included in the corresponding error broadcast.
     * @see PlaylistStatus
     */
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Contains the resource id of the array of files representing the playlist tracks
     */
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Contains the resource id of the array of titles representing the playlist tracks.
     */
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Contains the resource id of the array of descriptions representing the playlist tracks.
     */
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Contains the resource id of the array of track types used to create the playlist tracks.
     */
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * If a playlist has just been expanded, this property can be used to control whether
     * the playlist is saved when expansion is complete.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Default maximum age of an existing {@link Playlist} is set to 24 hours.
     * @see #MAX_AGE_MILLISECS_EXTRA
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a new PlaylistManager.
     */
    public Radio244233_PlaylistManager() {
        // The class name becomes the worker thread's name.
        super(Radio244233_PlaylistManager.class.getSimpleName());
    }

    /**
     * Gets the prefix that all actions are prefixed with.
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #ACTION_CANCEL
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Utility method to create and initialize a new Intent object to load a saved Playlist
     * into the {@link AudioService}.
     * @param context The current application context.
     * @return A new Intent object.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio244233_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // Zero turns off the age check in loadPlaylist, so any saved playlist is accepted; the
        // 24-hour default applies only when this extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads an existing Playlist if one is available and the age criteria is met.
     * @return <code>null</code> if the Playlist cannot be loaded either because there
     * is no saved version or the version is older than the supplied age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null when cancelled, failed, stale or missing. The status records which, except
        // on cancel, where it is left as the caller set it.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from the start of the load. With the default maxAge of
                // 86,400,000 ms, a file saved 25 hours earlier has age 90,000,000 and is stale.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - playlistLoader.timestamp;
                // A negative age, meaning a timestamp later than now, is also stale; a maxAge of
                // zero or less skips both checks.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    writeStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.read(this);
                    writeStatus(PlaylistStatus.FRESH);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // loaded broadcast goes out in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Utility method for requesting the status of the PlaylistManager.
     * @param context
     * @return The current status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String STATUS_KEY = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and key must match writeStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.jalbetix.Radio244233.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the Playlist that the Service should use when creating or modifying a structure.
     * @param playlist The Playlist to use as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio244233_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves an existing Playlist to file.
     * @param playlist The Playlist to save
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio244233_PlaylistManager.FILENAME_EXTRA, filename);

                    localBroadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path below; an IOException falls through to
                    // it.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves the extra out.
        broadcastError(filename, null);
    }

    /**
     * Stores the current state of the PlaylistManager in the status field and the shared preferences.
     * @param status The PlaylistStatus we want to commit to memory.
     */
    private void writeStatus(PlaylistStatus status) {
        final String STATUS_KEY = "STATUS";
        // The field feeds STATUS_EXTRA in broadcasts. The preference lets static readers such as
        // isExpanding see the status without a service instance. commit() writes synchronously.
        // The stored value persists after the process ends, so EXPANDING stays until the next
        // write.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.jalbetix.Radio244233.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error during loading or saving.
     * @param filename Filename of the playlist loading or saving operation (if applicable).
     * @param playlistId Id of the Playlist being saved or loaded.  Only applicable to expand operations.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the in-memory status, so writeStatus must run before this method.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(Radio244233_PlaylistManager.FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns the current Playlist the Service is applying changes to.
     * @return The current Playlist or null if no Playlist has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tests to see if the PlaylistManager is currently expanding a Playlist.
     * @param context
     * @return true The PlaylistManager is currently expanding a Playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests to see if the PlaylistManager is currently expanding or loading a Playlist.
     * @param context
     * @return true The PlaylistManager is currently expanding or loading a Playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests to see if the PlaylistManager is currently saving or expanding a Playlist.
     * @param context
     * @return true The PlaylistManager is currently saving or expanding a Playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is not cancelled, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Cancel the loader
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it even for an
                // empty filename.
                writeStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // cancelled is never reset on this instance. After one ACTION_CANCEL, every
                    // later load it handles reports CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        Radio244233_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(Radio244233_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // A local copy, so a concurrent setCurrentPlaylist does not swap the playlist
                // during expansion.
                Playlist currentPlaylist = Radio244233_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra gives 0. All four ids go to getStringArray, which throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA,0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,
                        0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean saveAfterExpanding = false;
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                }
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes only id and name, so the other metadata is copied
                        // below.
                        playlistExpander = new Playlist.Builder(currentPlaylist.id,
                                currentPlaylist.name);
                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled build that still returned
                // a playlist is reported as cancelled.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Expansion was cancelled
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the static field is replaced with it just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio244233_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(Radio244233_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Saving comes after the expanded broadcast, so a failed save follows that
                    // broadcast with ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);

                // A null current playlist leads to ERROR_SAVING.
                Playlist playlist = Radio244233_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't do anything as cancelled flag is set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches work
        // already running on the worker thread. stopSelf then leads to onDestroy. The intent still
        // goes to super and is queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
