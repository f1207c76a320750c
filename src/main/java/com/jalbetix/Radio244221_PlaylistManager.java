/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onStartCommand acts on cancel requests
 * as they arrive by flagging the active loader or builder, while onHandleIntent dispatches the
 * other actions. Progress is kept as a PlaylistStatus, both in a field and in private
 * SharedPreferences via setStatus, so static helpers such as isLoadingOrExpanding can query it
 * from any context. The playlist loaded or expanded last is held in a static field, which expand
 * reads as its input and save writes out, so expand and save depend on an earlier successful load
 * or setCurrentPlaylist call.
 */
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
 * A service that loads, expands and saves playlists.
 */
public class Radio244221_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names; getActionPrefix exposes it to callers that
	 * match on it.
	 */
	private static final String ACTION_PREFIX = "com.jalbetix.Radio244221.PlaylistManager.";

	/**
	 * Name of the private SharedPreferences file where setStatus stores the status under the key
	 * "STATUS".
	 */
	private static final String PREFS_NAME = "com.jalbetix.Radio244221.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist currentPlaylist;

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives, rather than waiting in the worker queue.
	 */
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Filename of playlist to load/save
	 */
	public final static String EXTRA_FILENAME = "com.jalbetix.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum number of milliseconds old that a playlist is allowed to be
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of four string arrays read together during expand; each defaults to 0 when the
	 * extra is absent.
	 */
	final static String EXTRA_FILES_RES_ID = "com.jalbetix.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.jalbetix.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String EXTRA_STATUS = "com.jalbetix.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.jalbetix.PlaylistManager.extra.PLAYLIST_ID";

	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and builder of the current job, kept in fields so cancel handling and onDestroy can
	 * reach them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Assigned in onCreate; every broadcast goes through it, so they stay inside this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Create intent for loading specified playlist
	 * @return intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio244221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is; without this extra onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load playlist from specified file
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Stored in the field before opening, so a cancel arriving meanwhile can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistLoader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long playlistAge = currentTimeMillis - playlistLoader.timestamp;
					// Example: maxAge 1000 and a timestamp 5000 ms old gives age 5000 > 1000, so
					// STALE is set, nothing is read and null is returned. A negative age, from a
					// timestamp ahead of the clock, also counts as stale. A maxAge of 0 or less
					// always reads.
					if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last stored by setStatus, possibly by an earlier service instance, or
	 * UNKNOWN if none was stored. valueOf throws IllegalArgumentException if the stored string
	 * names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it writes through a loader wrapping the playlist and broadcasts the
	 * filename on success.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch(final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status in EXTRA_STATUS, so setStatus must run first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio244221_PlaylistManager() {
		super("Radio244221_PlaylistManager");
	}

	/**
	 * These status checks read the persisted value rather than the field, so they answer without a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the write in savePlaylist can complete; a
		// running load or expand is stopped.
		if(status !=  PlaylistStatus.SAVING) {
			if(playlistLoader != null && playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoadingOrExpanding
				// turns true at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 86400000 ms is one day, used only when the extra is missing;
				// createLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a cancel reports CANCELLED_LOADING even if a
					// playlist was read.
					if(cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null){
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Receivers learn the reason from EXTRA_STATUS, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a later setCurrentPlaylist call does not change what this
				// expand works from.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if(oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					final Resources res = getResources();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename passes this test, so the flag is read and the later save
					// ends in ERROR_SAVING; only an empty filename forces saveAfter off.
					if(!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null && res != null) {
						// Keeps the old id and name, so the expanded playlist replaces the old
						// one under the same id.
						playlistExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
						if(playlistExpander != null) {
							// A missing id (0) or an unknown id makes getStringArray throw
							// Resources.NotFoundException, so callers must supply all four.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The old playlist's metadata carries over to the expanded one.
							playlistExpander.metadata = oldPlaylist.metadata;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// The builder can be cancelled from onStartCommand or onDestroy while
					// addTracks or build runs.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else {
						if(newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the new playlist, before currentPlaylist is switched to
							// it.
							AudioService.onPlaylistExpanded(newPlaylist);
							if(newPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Switched before sending, so a receiver calling
								// getCurrentPlaylist gets the expanded playlist.
								setCurrentPlaylist(newPlaylist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Runs after the expanded broadcast, so a SAVED or error broadcast for
							// the file follows EXPANDED.
							if(saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// determine filename and save current playlist to that file
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks the playlist and filename and may replace SAVING with
				// ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread as the intent arrives, not queued behind the running
			// job, so it can interrupt a load or expand in progress.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// The cancel intent still reaches super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
