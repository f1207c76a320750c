/*
 * Runs playlist load, expand and save requests in the background as an IntentService and reports
 * each outcome to the app through local broadcasts. Queued requests are handled one at a time in
 * onHandleIntent, while onStartCommand sees a CANCEL intent as soon as it arrives and flags the
 * running loader or builder. The result of a successful load or expansion becomes the process-wide
 * static currentPlaylist, which later EXPAND and SAVE requests read. Progress is written to
 * private shared preferences by setStatus, so the static status queries work from any context
 * without reaching the service instance.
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

public class Radio244207_PlaylistManager extends IntentService {
	
	// prefix used for actions and broadcasts
	private static final String ACTION_PREFIX = "com.jalbetix.Radio244207.PlaylistManager.";
	/**
	 * Actions a request must carry to be handled; onHandleIntent ignores any other action.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// broadcast names, appended to ACTION_PREFIX + "broadcast."
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	/**
	 * Receivers listen for ACTION_PREFIX + "broadcast." + one of these names, for example the
	 * prefix followed by "broadcast.PLAYLIST_LOADED"; every broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String ERROR = "ERROR";
	
	// intent extras
	private static final String EXTRA_PREFIX = "com.jalbetix.PlaylistManager.extra.";
	/**
	 * Keys of extras read from requests and written into broadcasts; FILENAME is used in both
	 * directions.
	 */
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// shared preferences holding the status
	private static final String SHARED_PREFERENCES_NAME = "com.jalbetix.Radio244207.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Set when a CANCEL arrives and never cleared in this instance, so any later LOAD or EXPAND
	 * handled by the same instance also reports itself cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread; playlistLoader holds the loader of the latest load or
	 * save, expander the builder of the latest expansion.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder expander;
	/**
	 * In-memory copy of the last value passed to setStatus, used for the STATUS extra of
	 * broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the current playlist, shared across requests
	private static Playlist currentPlaylist;
	
	// used to send LocalBroadcast messages via the LocalBroadcastManager
	private LocalBroadcastManager lbm;

	public Radio244207_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio244207_PlaylistManager");
	}
	
	// gets a LOAD intent for a playlist with no max age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio244207_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Zero is passed explicitly because a LOAD intent without this extra gets the one-day
		// default in onHandleIntent; zero makes loadPlaylist accept a file of any age.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// loads a playlist from a file 	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Stored in the field before opening so that a CANCEL arriving mid-load can mark this
		// loader cancelled from onStartCommand.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null) {
			
			try {
				// Age is measured from when loading started: a file stamped two days before the
				// start has age 172800000 ms, which exceeds a 86400000 ms max age and yields STALE
				// with a null result.
				long startTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				// If the loader was cancelled rather than failed, no status is set here and null
				// is returned; onHandleIntent then records CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					
					long ageMillis = startTime - playlistLoader.timestamp;
					
					// a max age of zero or less means any age is accepted
					if ((maxAgeMillis <= 0) || ((ageMillis >=0) && (ageMillis <= maxAgeMillis))) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);							
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	// returns true if loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
			
		// The status comes from shared preferences, so these queries can run in an activity while
		// the service works on its own thread.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}	
	
	// returns true if saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(cw);
			
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}	
	
	// returns true if currently expanding
	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(cw);
			
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}	
	
	/**
	 * Static, so the playlist outlives any one service instance and is shared with every caller in
	 * the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	// returns the prefix used for actions and broadcasts
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// get status by inspecting shared preferences
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus processStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	
		// With no stored value the result is UNKNOWN; valueOf expects one of the names written by
		// setStatus.
		if ((p != null) && p.contains(STATUS)) {
			processStatus = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return processStatus;
	}
	
	// save playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
	
		boolean saved = false;
		
		// A null playlist, a null or empty filename, or an IOException from write all end in
		// ERROR_SAVING and an ERROR broadcast carrying the filename, which may be null.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {			
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy leaves it alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {					
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, filename);
					lbm.sendBroadcast(intent);
					// Set only after the write returns and the broadcast is sent, so the fallback
					// below runs on every other path.
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	// sets the playlist manager status
	private void setStatus(PlaylistStatus processStatus) {
		
		// Memory copy first, so broadcasts built right after see the new value; commit writes
		// synchronously, so getStatus from another context sees it once this returns.
		status = processStatus;
		SharedPreferences p = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(STATUS, processStatus.name());
				editor.commit();
			}
		}
		return;
	}
	
	private void broadcastError(String filename, String playlistId) {
	
		// broadcast the error together with the current status
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the failing status before calling, so this extra names the cause, such
		// as NOT_FOUND or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);			
		}
		lbm.sendBroadcast(intent);
	
		return;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every request path may broadcast, and onHandleIntent runs only
		// after onCreate.
		lbm = LocalBroadcastManager.getInstance(this);
		return;
	}
	
	@Override
	public void onDestroy() {
		// cancel the load request, if any
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isFinished())) {
			// While SAVING the field holds a writer and is left alone; otherwise a running or
			// finished loader is marked cancelled so a load still being handled takes the
			// cancelled path in onHandleIntent.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel the expansion request, if any
		if ((expander != null) && (expander.isRunning() || expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
		
			final String action = intent.getAction();
			
			// LOAD playlist
			if (ACTION_LOAD.equals(action)) {
				// Stays LOADING through the whole load, so isLoadingOrExpanding reports true until
				// loadPlaylist records the outcome.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);		
				// default max age is one day
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// if loading or expanding was cancelled, don't overwrite "currentPlaylist"
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					// Any of three signals counts: the flag from onStartCommand, a cancelled
					// loader, or a cancelled builder from an earlier expansion still held in the
					// field.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				
				if (playlist != null) {
					Intent loadedIntent = null;
					if (playlist != null) {
						loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only here and in the EXPAND branch, each
						// time with a non-null result.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME, filename);			
						loadedIntent.putExtra(PLAYLIST_ID, playlist.id);			
						lbm.sendBroadcast(loadedIntent);
					}
				}				
				else {
					// A null result without cancellation leaves a status such as STALE, NOT_FOUND
					// or ERROR_LOADING, which the STATUS extra passes to the receiver.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(FILENAME, filename);			
					lbm.sendBroadcast(notLoadedIntent);
				}			
				return;
			}
			// EXPAND playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;

				// get resource ids for expansion
				int filesResourceId = intent.getIntExtra(FILES_RESOURCE_ID, 0);
                int titlesResourceId = intent.getIntExtra(TITLES_RESOURCE_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID, 0);
				String saveFilename = intent.getStringExtra(FILENAME);
				boolean saveAfterExpanding = false;
				// "".equals(null) is false, so a request with the flag but no FILENAME still tries
				// to save and ends in ERROR_SAVING through savePlaylist.
				if (!"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					Resources resources = getResources();
						if (resources != null) {
						// The builder starts from the id and name of the current playlist and
						// copies its timestamps, version number and out-of-date flag, so the
						// expanded playlist keeps that metadata while its tracks come from the
						// four resource arrays.
						expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {	
							// get resources and expand playlist
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.playlistSaveTimestamp = playlistToExpand.playlistSaveTimestamp;
							expander.playlistLoadTimestamp = playlistToExpand.playlistLoadTimestamp;
							expander.playlistVersionNumber = playlistToExpand.playlistVersionNumber;
							expander.playlistIsOutOfDate = playlistToExpand.playlistIsOutOfDate;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result so that a cancel during addTracks is reported even if a
				// playlist was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// playlist has been successfully expanded
					setStatus(PlaylistStatus.EXPANDED);
					// notify Audio Service that the playlist has been expanded
					AudioService.onPlaylistExpanded(playlist);

					Intent expandedIntent = null;
					if (playlist != null) {				
						expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(PLAYLIST_ID, playlist.id);			
						lbm.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// SAVE playlist
			else if (ACTION_SAVE.equals(action)) {
	
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current at this moment; with none set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,  filename);
				return;
			}
			// CANCEL playlist
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	// handle cancelling of the load or expand processes
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// onStartCommand runs on the main thread before the intent is queued, so this reaches a
		// load or expansion already running on the worker thread instead of waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {	
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stop this service
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);	
	}
}
