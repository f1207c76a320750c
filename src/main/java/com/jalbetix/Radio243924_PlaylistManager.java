/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file, EXPAND adds
 * tracks from four string-array resources to the current playlist, and SAVE writes the current
 * playlist to a file. Each step records its progress through setStatus, which keeps the status
 * both in a volatile field and in private SharedPreferences, so the static helpers can read it
 * from any ContextWrapper. Results go out as local broadcasts that carry the file name, the
 * playlist id or the status name. A CANCEL intent is handled at once in onStartCommand on the
 * calling thread, by flagging the running loader or builder.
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

public class Radio243924_PlaylistManager
    extends IntentService {

  /**
   * Set only by a CANCEL intent in onStartCommand. It is volatile because onStartCommand runs on
   * the main thread while onHandleIntent reads the flag on the worker thread.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * These are written on the worker thread but read from onStartCommand and onDestroy on the main
   * thread, hence volatile.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.Builder builder;
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
   * act on it.
   */
  private static Playlist currentPlaylist;

  public Radio243924_PlaylistManager() {
    super("Radio243924_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Sets a max age of 0, which turns off the age check in loadPlaylist, so the file is read
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filePathName) {
    Intent i = new Intent("com.jalbetix.Radio243924.PlaylistManager.action.LOAD", null, context, Radio243924_PlaylistManager.class);
    i.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filePathName);
    i.putExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Returns the parsed playlist, or null with the reason left in status. Example: startTime 10,000
   * and loader.timestamp 4,000 give an age of 6,000; with maxAge 5,000 the status becomes STALE
   * and nothing is read. A timestamp later than startTime gives a negative age and also counts as
   * STALE.
   */
  private Playlist loadPlaylist(String filePathName, long maxAge) {
    Playlist playlist = null;
    // Stored in the field so that a CANCEL or onDestroy can flag it while open or read is running.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
        loader.open(this, filePathName);
        // A cancelled loader leaves the status at LOADING for the caller, a failed one gives
        // ERROR_LOADING; both return null.
        if (! (loader.isCancelled() || loader.isFailed())) {
          long age = startTime - loader.timestamp;
          if ((maxAge > 0) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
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
   * Gives UNKNOWN when nothing has been stored. A stored string that is no PlaylistStatus name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = c.getSharedPreferences("com.jalbetix.Radio243924.PlaylistManager", MODE_PRIVATE);

    if (settings != null) {
      if (settings.contains("STATUS")) {
        String sValue = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        retval = PlaylistStatus.valueOf(sValue);
      }
    }

    return retval;
  }

  /**
   * This is the common start of the action and broadcast strings used in this class; the extra
   * keys use a different prefix.
   */
  public static String getActionPrefix() {
    return "com.jalbetix.Radio243924.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A missing playlist or a null or empty path ends at ERROR_SAVING with an ERROR broadcast. On
   * success the status becomes SAVED and PLAYLIST_SAVED carries the path. The loader field is
   * replaced so that onDestroy sees the SAVING status and leaves it alone.
   */
  private void savePlaylist(Playlist playlistToSave, String filePathName) {
    if ((playlistToSave == null) || (filePathName == null) || ("".equals(filePathName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filePathName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlistToSave);
      if (loader != null) {
        try {
          loader.write(this, filePathName);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcast = new Intent();
          broadcast.setAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filePathName);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filePathName, null);
        }
      }
    }
  }

  /**
   * commit writes synchronously, so the stored status already matches by the time any later
   * broadcast reaches receivers that call readStatus.
   */
  private void setStatus(PlaylistStatus ps) {
    status = ps;

    SharedPreferences settings = getSharedPreferences("com.jalbetix.Radio243924.PlaylistManager", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", ps.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends status.name(), so every caller sets the failing status first. A null file name or id is
   * left out of the extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();

    broadcast.setAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jalbetix.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * These read the persisted value rather than the field, so they work from any ContextWrapper,
   * not only from this service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created here because onCreate runs before any onHandleIntent call that sends a broadcast.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not flagged while the status is SAVING. Otherwise a running or finished loader,
    // and likewise the builder, is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isFinished())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (builder != null) {
      if (builder.isRunning() || builder.isFinished()) {
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.jalbetix.Radio243924.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME");
        // Falls back to 86,400,000 ms, that is 24 hours, when the extra is absent;
        // createLoadIntent always supplies 0.
        long maxAge = intent.getLongExtra("com.jalbetix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = this.loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a playlist read just before a CANCEL is
          // still reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || builder != null && (builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast is sent, so receivers that call getCurrentPlaylist
              // see the new playlist.
              currentPlaylist = playlist;

              broadcast.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.jalbetix.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.jalbetix.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if ("com.jalbetix.Radio243924.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a local so that the rest of this branch works on one playlist even if the
        // static field changes.
        final Playlist sourcePlaylist = currentPlaylist;
        Playlist newPlaylist = null;

        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = sourcePlaylist.id;

          // get other param values from intent extras
          final int filesResId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.jalbetix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filePathNameToSaveAs = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME");
          // A null path passes this check and is then rejected by savePlaylist with ERROR_SAVING;
          // only an empty path turns the save off here.
          boolean saveAfterExpanding =
              ! "".equals(filePathNameToSaveAs)
              && intent.getBooleanExtra("com.jalbetix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              builder = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
              if (builder != null) {
                // Each resource id must name a string array. The default 0 from a missing extra
                // makes getStringArray throw Resources.NotFoundException.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                builder.description = sourcePlaylist.description;
                builder.location = sourcePlaylist.location;
                builder.author = sourcePlaylist.author;
                builder.extras = sourcePlaylist.extras;
                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel that arrives during addTracks or build wins over any playlist that was
          // produced.
          if ((builder != null) && (builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.jalbetix.Radio243924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcast.putExtra("com.jalbetix.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

              broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs after PLAYLIST_EXPANDED has been sent, and it moves the status on to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filePathNameToSaveAs);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if ("com.jalbetix.Radio243924.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // SAVE writes whatever playlist is current; when there is none, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlistToSave = currentPlaylist;
        String filePathNameToSaveAs = intent.getStringExtra("com.jalbetix.PlaylistManager.extra.FILENAME");

        savePlaylist(playlistToSave, filePathNameToSaveAs);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches the work already
    // running on the worker thread. The intent is still passed to super and later matches no
    // action in onHandleIntent.
    if ((intent != null) && ("com.jalbetix.Radio243924.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
        cancelled = true;
        if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null)
        builder.cancel();
        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
