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

/**
 * Loads, expands and saves playlists.  All of these operations take time, and are performed
 * asynchronously.  Caller can cancel load or expansion before it completes by starting the
 * service with an Intent with action of
 * com.jalbetix.Radio244198.PlaylistManager.action.CANCEL.
 */
public class Radio244198_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread. Every change also goes through setStatus(), so
	 * the static is...() checks can read it from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status of current operations
	private volatile Playlist.PlaylistLoader loader; // Loads or saves a playlist file
	private volatile Playlist.Builder expander; // Expands an initial playlist by adding tracks
	private volatile boolean cancelled; // Set to true if load/expand cancelled
	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist; // Most recently loaded/expanded playlist
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio244198_PlaylistManager() {
		super("Radio244198_PlaylistManager");
	}

	/**
	 * Returns an Intent with an action to load a playlist, and
	 * with an extra for the file name of the playlist and an extra for the maximum age of the playlist, in milliseconds.
	 * @param context Context executing the Intent.
	 * @param filename Name of file containing the playlist to load.
	 * @return An Intent with an action to load a playlist, and with an extra for the file 
	 * name of the playlist and an extra for the maximum age of the playlist, in milliseconds.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.jalbetix.Radio244198.PlaylistManager.action.LOAD", null,
				context, Radio244198_PlaylistManager.class);
		loadIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the stale check in loadPlaylist(). Without this extra,
		// onHandleIntent() falls back to 86400000 ms (24 hours).
		loadIntent.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	// Returns the playlist loaded from the given file name.  If maxAgeMilliesecs
	// is greater than 0, checks whether the playlist is older than maxAgeMillisecs.  If so, 
	// loadPlaylist() does not load it and sets the status to STALE.
	private Playlist loadPlaylist(String filename, long maxAgeMilliesecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long currentTimeMilliesecs = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null; a failed loader sets ERROR_LOADING first. onHandleIntent() then
				// reports the cancellation or the not-loaded result.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				// Example: a timestamp of 1000 and a current time of 5000 give an age of 4000 ms.
				long playlistAgeMillisecs = currentTimeMilliesecs - loader.timestamp;
				if (maxAgeMilliesecs > 0) {
					// A negative age means the timestamp is later than now, and that is treated as
					// stale too.
					if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMilliesecs) {
						// Playlist older than maxAgeMilliesecs - don't load
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}		
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before the PLAYLIST_LOADED broadcast goes
				// out.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns the last stored PlaylistManager status.
	 * @param context Context executing the Intent.
	 * @return The last stored PlaylistManager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.jalbetix.Radio244198.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, or valueOf() throws
			// IllegalArgumentException.
			storedStatus = PlaylistStatus.valueOf(statusName);
		}
		return storedStatus;
	}
	
	/**
	 * Returns the Intent action prefix used by PlaylistManager.
	 * @return com.jalbetix.Radio244198.PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.jalbetix.Radio244198.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist to newPlaylist.
	 * @param newPlaylist New current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	// Saves the given playlist to the specified file name
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty file name, is reported as ERROR_SAVING and nothing
		// is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a CANCEL received during the save targets this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.jalbetix.Radio244198.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", newStatus.name());
				// commit() writes before returning, so a static reader sees the new status as soon
				// as setStatus() returns.
				settingsEditor.commit();
			}
		}
	}
	
	// Broadcasts status code.  If fileName or playlistId is not null, includes it as parameter.
	private void broadcastError(String fileName, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus() before broadcastError().
		playlistErrorIntent.putExtra("com.jalbetix.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			playlistErrorIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			playlistErrorIntent.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(playlistErrorIntent);
	}

	// Returns current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Returns true iff the stored status is EXPANDING
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if a playlist is being loaded or expanded.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus ==  PlaylistStatus.EXPANDING;
	}

	// Returns true if a playlist is being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus ==  PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// First, cancel any lengthy loads or expansions in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
	    	if (loader.isPending() || loader.isRunning()) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();	
	}

	// Loads, expands or saves a playlist in a separate thread.  intent's action indicates
	// which of these to do.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.jalbetix.Radio244198.PlaylistManager.action.LOAD".equals(action)) {
		// Load the given playlist file name
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME");
			// The 86400000 ms default applies only when the extra is absent; createLoadIntent()
			// always sends 0.
			long maxAgeMilliesecs = intent.getLongExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			// Error loading if no file name.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliesecs);
	    	// Report cancellation if load has been cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// Playlist stale, not found or not readable
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers get the reason from the status, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra("com.jalbetix.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			// Playlist has been loaded.			
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers that call getCurrentPlaylist() get the
				// new playlist.
				setCurrentPlaylist(playlist);
				loadedIntent.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(loadedIntent);
			}
			return;
		} else if ("com.jalbetix.Radio244198.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always works on the static current playlist; the intent does not name one.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			Playlist expandedPlaylist = null;
			// All four array ids must be supplied; each one is passed to getStringArray() below.
			int seedTracksArrayId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFileName = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME");					
			// An empty file name turns saving off. A null file name does not, and savePlaylist()
			// then reports ERROR_SAVING.
			boolean saveExpandedPlaylist = ("".equals(saveFileName)? 
					false : intent.getBooleanExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));			
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistToExpand.id);
				return;
	    	}
			if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Expand the playlist, then save it if need be.
					expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {		
						String[] fileNames = resources.getStringArray(seedTracksArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] trackTypeStrings = resources.getStringArray(trackTypesArrayId);
						// The builder starts from the current playlist's metadata and extras,
						// and the new tracks are added to these.
						expander.metadata = playlistToExpand.metadata;
						expander.extras = playlistToExpand.extras;
						expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, 
								trackTypeStrings).build();
					}		
				}
			}
			// Checked after build(), so a cancelled expansion never replaces the current playlist.
			if (expander != null && expander.isCancelled()) {
				// Expanding cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
	            	expandedIntent.setAction("com.jalbetix.Radio244198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Set before the broadcast, so receivers see the expanded playlist.
	            	setCurrentPlaylist(expandedPlaylist);
	            	expandedIntent.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	            	localBroadcastManager.sendBroadcast(expandedIntent);
				}
				// The save runs on this worker thread after PLAYLIST_EXPANDED has been sent.
				if (saveExpandedPlaylist)
					savePlaylist(expandedPlaylist, saveFileName);
				return;
			} else {
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.jalbetix.Radio244198.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist() sets SAVING again unless its arguments are invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, 
					intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME"));
		} else if ("com.jalbetix.Radio244198.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
    }
    
	/**
	 * Cancels a playlist load or expand process, and stops PlaylistManager.
	 * @param intent Intent requesting cancellation.
	 * @param flags flag for each distinct start request.
	 * @param startId service generated integer unique for each start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An Intent requesting cancellation of a load or expand stops the service
		if (intent != null && "com.jalbetix.Radio244198.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand() runs on the main thread before the intent is queued, so a running
			// load or expansion sees the cancel at once rather than after it finishes.
			cancelled = true;
	    	if (loader != null)
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander != null)
	    		expander.cancel();
			// Stopping the service triggers onDestroy(), which cancels whatever is still running.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent() ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}
}
