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

/**************************************************************************************************
 * class Radio244203_PlaylistManager
 * This class loads (under a worker thread) and keeps track of the current playlist from which we
 * are playing, and also maintains the status of the current playlist.  It also takes care of
 * "expanding" a brief playlist with entries read from string array resources (under a worker
 * thread), and of saving the current playlist into a file.
 *
 *************************************************************************************************/

public class Radio244203_PlaylistManager extends IntentService  {


    /**
     * IntentService needs a public no-argument constructor; the string names its worker thread.
     */
    public Radio244203_PlaylistManager() {
        super("Radio244203_PlaylistManager");
	}


	/**********************************************
	 * Constants
	 **********************************************/


	// Action name prefix
	public static String getActionPrefix() {
		// Every action and broadcast name below is built from this prefix, so changing it changes
		// the strings that senders and receivers must match.
		return "com.jalbetix.Radio244203.PlaylistManager.";
	}

	// Action to load a playlist from a certain playlist file
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// Action to expand a playlist from playlist file info
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// Action to cancel current activity
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// Action to save the current playlist into a playlist file
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Status broadcast for successful completion of a play list load
	private static final String PLAYLIST_LOADED_MESSAGE = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Status for playlist not loaded
	private static final String PLAYLIST_NOT_LOADED_MESSAGE = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Status broadcast for successful completion of a playlist expansion
	private static final String PLAYLIST_EXPANDED_MESSAGE = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Status broadcast for successful completion of save
	private static final String PLAYLIST_SAVED_MESSAGE = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// Status broadcast for error doing some operation
	private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	// Name of the parameter for information about status
	public static final String EXTRA_STATUS = "com.jalbetix.PlaylistManager.extra.STATUS";

	// Name of the parameter for the maximum age in milliseconds of an accepted playlist file
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Name of the parameter for file name of a playlist
	public static final String EXTRA_FILENAME = "com.jalbetix.PlaylistManager.extra.FILENAME";
	// Name of the parameter for the resource id of a list of file names (for expanding a playlist)
	public static final String EXTRA_FILES_RES_ID = "com.jalbetix.PlaylistManager.extra.FILES_RES_ID";
	// Name of the parameter for the resource id of a list of track titles (for expanding a playlist)
	public static final String EXTRA_TITLES_RES_ID = "com.jalbetix.PlaylistManager.extra.TITLES_RES_ID";
	// Name of the parameter for the resource id of a list of track descriptions (for expanding a playlist)
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Name of the parameter for the resource id of a list of track item types (for expanding a playlist)
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Name of the parameter for a playlist's id
	public static final String EXTRA_PLAYLIST_ID = "com.jalbetix.PlaylistManager.extra.PLAYLIST_ID";
	// Name of the parameter for a flag to indicate whether a playlist should be written into a file
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Max number of milliseconds to accept a playlist file (default is 1 day)
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	// SharedPreferences file name
	private static final String PREFS_NAME = "com.jalbetix.Radio244203.PlaylistManager";
	// SharedPreferences key for status
	private static final String STATUS_KEY = "STATUS";

	// Current playlist
	private static Playlist currentPlaylist;


	/**********************************************
	 * Instance variables
	 **********************************************/


	// Current status of this class's operation in the background (or what it was doing
	// last time if there is nothing going on now)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader of the playlist file being loaded or saved
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Expands a playlist when started with the expand action
	private volatile Playlist.Builder playlistExpander;

	// Cancellation flag
	private volatile boolean cancelled;

	// The LocalBroadcastManager that can be used to hear messages about success, etc. in the
	// background operations being performed here
    private LocalBroadcastManager lbm;


	/**********************************************
	 * Class methods
	 **********************************************/


	// Creates an Intent for loading a playlist from a certain filename
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit target class, so only this service receives the action.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio244203_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the age check in loadPlaylist off, so a file of any age is
		// accepted; without this extra the one-day default would apply.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}

	// Reads the status of the playlist manager from the SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;  // probably first time
		SharedPreferences prefs =
				cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	// Set current playlist
	static void setCurrentPlaylist(Playlist playlist) {
    	// Kept in a static field so the playlist outlives each service instance, which
    	// IntentService stops once its queue is empty.
    	Radio244203_PlaylistManager.currentPlaylist = playlist;
	}

	// Get current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Whether we are currently loading a playlist
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Whether we are currently expanding a playlist
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// Whether we are currently saving (maybe expanding and then saving) the playlist
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving, because an expansion may be followed by a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Loads a playlist file into the playlist object model structure, rejecting a file that is
	// older than the given maximum age (if that is positive).  Load status is written in the
	// SharedPreferences.
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
	    Playlist playlist = null;  // return value
	    // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
	    playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Load playlist, checking the age
			    long currentTimeMillis = System.currentTimeMillis();
			    playlistLoader.open(this, playlistFilename);
			    // A cancelled or failed open throws nothing. A cancel leaves the status at LOADING
			    // for the caller to report; a failure sets ERROR_LOADING.
			    if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
			    	// Cancelled or failed
			    	if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			    	return playlist;
			    }
				long fileTimeMillis = playlistLoader.timestamp;
				// With the one-day default of 86,400,000 ms, a file written 2 hours ago (7,200,000
				// ms) is read, and one written 25 hours ago is STALE.
				long ageMillis = currentTimeMillis - fileTimeMillis;
				// A negative age (file time in the future) counts as too old
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);  // loaded fresh
					// AudioService is told before onHandleIntent sets the current playlist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);  // too old
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND); // missing
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);  // read error
			}
		}

		return playlist;
	}

	// Writes the playlist to a file and broadcasts whether that succeeded.
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and no file is touched.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);  // cannot be saved
			broadcastError(playlistFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);  // saving
		// This replaces the loader field, so a cancel or onDestroy now reaches the writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);  // saved

				// Broadcast a message that saving the playlist succeeded
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_MESSAGE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				// Sent only after write returns without an exception.
				lbm.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);  // cannot be saved
				broadcastError(playlistFilename, null);
			}
		}
	}

	// Stores the status in the SharedPreferences
	private void setStatus(PlaylistStatus status) {
		// Set before the preferences, so a broadcastError right after this reports the new status.
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	// Sends an error message to a receiver registered with the LocalBroadcastManager
	private void broadcastError(String filename, String playlistId) {
		// Broadcast a message that the operation failed
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		lbm.sendBroadcast(i);
	}


	/**********************************************
	 * Methods
	 **********************************************/


	// Get the broadcast manager and set up for broadcasts from this service
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before onHandleIntent.
		lbm = LocalBroadcastManager.getInstance(this);
	}
	
	// On destroy, interrupt the loader or expander
	@Override
	public void onDestroy() {
    	// A loader is left running while SAVING so that destroying the service does not cut a file
    	// write short.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	// Handles the load, expand and save actions.  It runs in a worker thread.
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked, so isLoadingOrExpanding reports true from
				// the start.
				setStatus(PlaylistStatus.LOADING);  // loading
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);  // no filename
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, because a cancel can arrive meanwhile;
				// cancellation wins over a loaded playlist. This class never clears cancelled once
				// it is set.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					// Broadcast a message that playlist loading succeeded along with its id
					if (loadedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED_MESSAGE);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(loadedPlaylist);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						lbm.sendBroadcast(i);
					}
				}
				else {  // no playlist was loaded
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED_MESSAGE);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					lbm.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);  // expanding
				Playlist expandedPlaylist = null;
				// Local reference to the current playlist
				Playlist loadedPlaylist = currentPlaylist;
				// Expansion works from the static current playlist, so a load must have finished
				// first.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);  // nothing to expand
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist.id;
				// An id of 0 is not a valid resource, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes the empty check; the save then fails in savePlaylist with
				// ERROR_SAVING.
				if (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) saveAfterExpanding = true;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					// Expand the basic (brief) values into a more fully fleshed out playlist
				    Resources resources = getResources();
				    if (resources != null) {
				    	// Kept in a field so a cancel from the main thread can reach it.
				    	playlistExpander =
				    		new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.name);
				    	if (playlistExpander != null) {
					    	// Read the string arrays from the resources
					    	String[] filesArray = resources.getStringArray(filesResId);
					    	String[] titlesArray = resources.getStringArray(titlesResId);
					    	String[] descriptionsArray = resources.getStringArray(descriptionsResId);
					    	String[] trackTypesArray = resources.getStringArray(trackTypesResId);
					    	// Expand the basic (brief) values into a more fully fleshed out playlist
					    	playlistExpander.author = loadedPlaylist.author;
					    	// Header fields are copied from the brief playlist; its id and name go
					    	// to the Builder constructor.
					    	playlistExpander.location = loadedPlaylist.location;
					    	playlistExpander.description = loadedPlaylist.description;
					    	playlistExpander.imageUrl = loadedPlaylist.imageUrl;
					    	expandedPlaylist = playlistExpander
					    		.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
					    		.build();
				    	}
				    }
				}

				// Checked after build, since cancel() may be called while entries are being added.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);  // expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast a message that playlist expansion succeeded along with its id
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED_MESSAGE);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers see the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						lbm.sendBroadcast(i);
					}
					
					// Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);  // expansion failure
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here so that onDestroy leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);  // saving
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Handle cancel action from main thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy. The intent is still passed on, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	    	if (playlistLoader != null) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
			// Stopping the service runs onDestroy, which cancels again anything still pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
