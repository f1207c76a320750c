/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current playlist sits in a static field
 * shared with callers, while the latest PlaylistStatus is persisted in private shared preferences
 * so the static query methods can read it from any context. Loading reads a file through a
 * PlaylistLoader and can reject it by age. Expanding rebuilds the current playlist with tracks
 * from four resource string arrays and can then save it. A cancel intent is caught in
 * onStartCommand on the main thread and flags the running loader or builder.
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

public class Radio243925_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.jalbetix.Radio243925.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String EXTRA_PREFIX = "com.jalbetix.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// default maximum age of a loaded playlist file: one day
	private static final long MAX_LOCAL_FILE_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it, and
	 * the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PLAYLIST_MANAGER_PREF = "com.jalbetix.Radio243925.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Set only by a cancel intent in onStartCommand on the main thread and read on the worker
	 * thread, hence volatile; nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last value passed to setStatus; the broadcasts take its name for their
	 * status extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The latest loader and builder are kept so onStartCommand and onDestroy can cancel them from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These queries read the persisted status, so they reflect the last setStatus of any instance,
	 * and UNKNOWN before the first write.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Opens the file, checks its age, reads it and sets the status to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; only FRESH also passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;

		/* Load playlist via loader */
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long startTime = System.currentTimeMillis();
				// The file's age below is taken from the loader's timestamp after this open.
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: a file stamped 5000 ms before startTime has age 5000. A negative age
					// means the stamp is in the future.
					long fileAge = startTime - loader.timestamp;
					// only allow files of a certain age if maxAgeMillisecs is positive
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
					{
						// file is too old or from the future, reject it
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when stale, missing or unreadable, or when the loader reports cancelled or failed.
		// A cancelled load leaves the status at LOADING; a failed one gives ERROR_LOADING.
		return playlist;
		
	}
	
	/**
	 * Sets the max age to 0 so the file is accepted at any age; the one-day default applies only
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio243925_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
		
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the shared playlist directly, without changing the status or sending a broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The string passed to super names the worker thread; this status is held in memory only, and
	 * the stored preference is left as it was.
	 */
	public Radio243925_PlaylistManager() {
		super("Radio243925_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast; a write without IOException gives SAVED and a saved broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saveSucceeded = false;
		Intent savedBroadcastIntent;
		
		if ( playlist != null &&
			 filename != null &&
			 !"".equals(filename) ) 
		{			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets a cancel intent reach this save loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
					loader.write(this, filename);
					saveSucceeded = true;
				} catch (IOException ie) {
					ie.printStackTrace();					
				}
			}
		}
		
		if (saveSucceeded)
		{
			setStatus(PlaylistStatus.SAVED);
			
			savedBroadcastIntent = new Intent();
			savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(savedBroadcastIntent);
		}		
		else 
		{
			// Must come before broadcastError, which puts the current status into the broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * commit writes synchronously, so getStatus from another context sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(STATUS_PREF, status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first because it is read here; the filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this manager, so the handlers depend on onCreate having
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load loader still pending or running is marked cancelled, but a save loader is left as
		// it is while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order; null intents and unmatched
	 * actions do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				boolean loadSucceeded = false;
				Intent loadedBroadcastIntent;
				
				// Set before the filename check, so even an empty filename passes through LOADING
				// before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_LOCAL_FILE_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					/* Load playlist via loader */
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					/* Broadcast to any receivers */
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							loadSucceeded = true;
						}
						
						if (loadSucceeded)
						{
							loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers calling getCurrentPlaylist find
							// the loaded playlist.
							currentPlaylist = playlist;
							loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedBroadcastIntent);
						}
					}
					else
					{
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing was loaded.
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
				}
			} // end ACTION_LOAD
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				
				boolean saveAfterExpanding = false;
				// Without a current playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor an id.
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					// A missing id defaults to 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded, so a null filename still asks for a save,
					// which savePlaylist then turns into ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					// Checked before any resource is read, so a cancel that arrived first stops
					// the expand without building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// A new builder replaces the field so a cancel intent arriving during
							// the build reaches this one.
							expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								
								// must reset expander with these properties which, unlike id and name,
								// aren't read in via the constructor
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.playlistVersionNumber = currentPlaylist.playlistVersionNumber;
								
								// The four arrays go to addTracks in the order files, titles,
								// descriptions, track types.
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled build is reported
					// as cancelled even when it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before currentPlaylist switches to
						// it just below.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent expandedBroadcastIntent = new Intent();
						expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(expandedBroadcastIntent);
						
						// The save runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else // error
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} // end ACTION_EXPAND
			
			else if (ACTION_SAVE.equals(action)) 
			{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // end ACTION_SAVE
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel intent flags cancellation, stops any running work and stops the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			// The cancel intent is still passed to super below, so it is queued and reaches
			// onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
