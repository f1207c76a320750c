/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Load reads a playlist file into the
 * static lastPlaylist. Expand builds a new playlist from that one plus four string-array
 * resources, replaces lastPlaylist and can then save it. Save writes lastPlaylist to a file. Each
 * step records a PlaylistStatus in a field and in shared preferences, so other components can
 * query it through the static helpers. A cancel intent is caught on the main thread in
 * onStartCommand, which sets flags the worker checks after loading or expanding.
 */
package com.jalbetix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio244214_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.jalbetix.Radio244214.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.jalbetix.Radio244214.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.jalbetix.Radio244214.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.jalbetix.Radio244214.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.jalbetix.Radio244214.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jalbetix.Radio244214.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalbetix.Radio244214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalbetix.Radio244214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jalbetix.Radio244214.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.jalbetix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.jalbetix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalbetix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalbetix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.jalbetix.PlaylistManager.extra.STATUS";

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, so it is
	 * volatile. Nothing in this class resets it, so once an instance sees a cancel, later loads on
	 * that instance report CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy, which run on the main thread, can reach the
	 * worker's current loader or builder to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Mirrors the value last written to preferences; broadcasts send its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. Load fills it, expand reads and replaces it,
     * and save reads it.
     */
    private static Playlist lastPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Radio244214_PlaylistManager() {
		super("Radio244214_PlaylistManager");
	}

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is read however old
	 * it is. Load intents built elsewhere without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio244214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFS_NAME = "com.jalbetix.Radio244214.PlaylistManager";
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Reads preferences rather than the instance field, so it works from any context even while no
	 * service instance exists. It returns UNKNOWN when no status has been stored yet. valueOf
	 * would throw on a string that is not a constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != preferences) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the writer created in savePlaylist, so it is not
		// marked cancelled. Only a running load is stopped here.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ((playlistFilename == null) || ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, so a cancel during
					// a load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// A null result at this point means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, and the status extra tells receivers which one.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver can fetch the
								// playlist with getLastPlaylist using the id it is sent.
								setLastPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier successful load or expand; without one the error
				// broadcast carries neither filename nor id.
				final Playlist playlist = getLastPlaylist();
				if (playlist != null) {
					final String playlistID = playlist.id;
					// Each id defaults to 0, so callers must supply all four; getStringArray is
					// called on every one of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename gives !"".equals(null), which is true, so with the
					// flag set this is true, and savePlaylist then reports ERROR_SAVING. An empty
					// filename gives false and skips the save.
					final boolean saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The new playlist keeps the loaded one's id, name and metadata, and
							// takes its tracks from the four parallel resource arrays.
							expander = new Playlist.Builder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may be cancelled from the main thread while build runs, so this
					// is checked after it returns.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load or expand stored; if none exists,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLastPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent. That lets a cancel reach
		// a load or expand that is already running on the worker thread.
		if ((intent == null) || (!ACTION_CANCEL.equals(intent.getAction()))) {
			return super.onStartCommand(intent, flags, startId);
		}
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		// stopSelf leads to onDestroy, which cancels any builder still running. The cancel intent
		// is still passed to super below, so it is queued and then ignored in onHandleIntent.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String playlistFilename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell a cancel from an error. The filename and id extras
		// are added only when they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * open is called before read so the file's timestamp can be checked before its contents are
	 * parsed. Example: with maxAge 86400000, a timestamp 90000000 ms before startTime makes the
	 * age exceed the limit, so status becomes STALE and null is returned. A timestamp later than
	 * startTime gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long fileAgeMillisecs = startTime - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Requires a playlist and a non-empty filename. The writer is kept in the loader field with
	 * status SAVING, so onDestroy does not mark it cancelled while it writes.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
