/*
 * Runs an Android service that keeps the audio cache map for the currently selected cache file and
 * starts downloads, saves, loads and merges as separate services. Those services report back
 * through local broadcasts, which four receivers registered in onCreate turn into map updates and
 * AudioCache broadcasts for the app. Shared state ties the steps together: currentFileName and
 * cacheMap name the cache in use, savingFileName and loadingFileName track the one save and one
 * load in flight, and pendingDownloads and activeDownloads decide when the foreground notification
 * ends. A status change stamps lastActivityTime, and needsSave compares it with lastSavedTime so
 * that a save runs only after something has changed.
 */
package com.jalbetix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients in two ways: intents sent to onStartCommand, and binding through onBind, where
 * callers use the AudioCacheController methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Set in onCreate and used for every broadcast this service sends or receives, so no receiver
     * or broadcast method may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    //===============================================================================================
    // Cache registry (static)
    //===============================================================================================
    private static Map<String, AudioCacheMap> cacheMapsByName = null;
    /**
     * Keys the registry by cache file name. A null or empty name is ignored, a null map removes
     * the entry, and a repeated name replaces the earlier map. The ConcurrentHashMap is created on
     * first use, and because it is static it outlives any single service instance. startSaving
     * puts a map here before it starts AudioCacheSaver, because that intent carries only the file
     * name.
     */
    public static void register(String name, AudioCacheMap map) {
        if (name!=null && name.length()>0) {
            if (cacheMapsByName==null) cacheMapsByName = new ConcurrentHashMap<>();
            if (map!=null) {
                cacheMapsByName.put(name, map);
            } else {
                cacheMapsByName.remove(name);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, and before register has created
     * the map. switchCache treats null as "not loaded yet" and starts a load.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return (name!=null && name.length()>0 && cacheMapsByName!=null) ? cacheMapsByName.get(name) : null;
    }

    //===============================================================================================
    // NotificationChannel
    //===============================================================================================
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Posts the download progress notification under the same id that startForeground uses, so
     * each update replaces the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Counts downloads queued by download() that have not yet finished, been cancelled or failed.
     * The service stays in the foreground while this count is above zero. Each completion path
     * lowers it and clamps it at zero, and only at zero does it save the cache and call
     * stopForeground(true).
     */
    private int activeDownloads;

    //===============================================================================================
    // SharedPreferences
    //===============================================================================================
    private static final String SHAREDPREF_NOTFOUND = "notfound_";
    /**
     * Names the private preferences file. Its keys are SHAREDPREF_NOTFOUND plus a cache file name
     * and mark files that were merged away or never found, so mergeCacheFile can skip them.
     */
    private static final String SHAREDPREF = "AudioCacheService";

    //===============================================================================================
    // AudioCacheMap management
    //===============================================================================================
    private String currentFileName = "";
    /**
     * Holds the name of the cache file an AudioCacheSaver run was started for, or "" when none is
     * running. startSaving refuses a second save of the same name, and the saver receiver drops
     * results for any other name.
     */
    private String savingFileName;
    /**
     * Holds the name of the plain (non-merge) load in flight, or "". startLoading uses it to skip
     * repeat requests, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results
     * against it.
     */
    private String loadingFileName;
    /**
     * Holds a load that waits for a running save to end. When the saver receiver sees SAVED,
     * CANCELLED or ERROR and this is non-empty, it starts that load and clears the field.
     */
    private String pendingFileName = "";
    /**
     * Holds the URIs with a download in flight, or null instead of an empty set. Every removal
     * sets it back to null once it empties, so readers must null-check it, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying a
     * message with the path. It is handed to each map the service creates and set as
     * deleteListener on each map it adopts.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String cacheFileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(cacheFileName, path);
            } else {
                broadcastError(cacheFileName, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * Gives the service a map before any cache is selected. onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why the public methods check
     * it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    /**
     * Receives each status change after the STATUS_CHANGE broadcast, if it is set.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Is attached to every map the service uses, so status changes from any of them go through
     * here.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // This stamp is what makes needsSave return true after any status change, whichever
            // map made it.
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.jalbetix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the state as its enum name, so receivers can map it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.jalbetix.extra.STATUS", state.name());
            intent.putExtra("com.jalbetix.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener!=null) listener.onStatusChanged(key, state);
        }

    };

    //===============================================================================================
    // Service control
    //===============================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Builds a new ServiceBinder around this service for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Android O and later drop notifications whose channel does not exist, so the channel is
        // created here before download() or PROGRESS can post to it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" has to match the channel id in getNotificationBuilder. Low
            // importance and the settings below keep download progress quiet and hidden on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against the field initializer having been skipped or set to the shared EMPTY map,
        // because every later path writes into cacheMap.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // Hooks the starting map into status broadcasts and lastActivityTime before any command
        // can change it.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register twice. onDestroy unregisters each one
        // and sets it back to null.
        if (null==downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbetix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalbetix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jalbetix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jalbetix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalbetix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (null==saverReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbetix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.jalbetix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.jalbetix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // A new saver receiver starts with no save marked as in flight, so the first
            // startSaving is not blocked by a stale name.
            savingFileName = "";
        }

        if (null==loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbetix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.jalbetix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.jalbetix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalbetix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // The same applies to loads: no stale name may block startLoading or match a loader
            // result.
            loadingFileName = "";
        }

        if (null==updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbetix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.jalbetix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.jalbetix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy, like the other three receiver fields.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles results from AudioCacheUpdater, which startUpdater runs when a download finishes for
     * a cache file that is not the current one. When the current map does not track the URI,
     * FileDownloaderReceiver leaves the pending entry in place, and this receiver removes it and
     * lowers activeDownloads. When the current map tracks the URI, the entry is usually gone
     * already and isPending is false, so nothing is counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalbetix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalbetix.extra.KEY");
                // Without a key nothing can be matched, so the broadcast is dropped and no counter
                // changes.
                if (null==key || key.length()<=0) return;

                String path = intent.getStringExtra("com.jalbetix.extra.PATH");
                // The AUTOPLAY extras arrive because startUpdater copies every extra of the
                // original DOWNLOADED broadcast into the updater intent.
                if (intent.getBooleanExtra("com.jalbetix.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbetix.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent!=null) {
                        try {
                            // If the creator has cancelled the PendingIntent, autoplay is skipped
                            // and the rest of the handling goes on.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // intent cancelled
                        }
                    }
                }
                // Only keys still counted as pending may lower activeDownloads. DOWNLOADED is
                // broadcast in both branches, so listeners learn of the file either way.
                if (isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    // Example: with two downloads queued, activeDownloads is 2. The first
                    // completion brings it to 1 and the notification stays. The second brings it
                    // to 0, which saves the current cache if it changed and removes the foreground
                    // notification.
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.jalbetix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalbetix.extra.KEY");
                if (null==key || key.length()<=0) return;
                // Cancel and error results broadcast nothing here. They only release the pending
                // entry and the foreground count.
                if (isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.jalbetix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalbetix.extra.KEY");
                if (null==key || key.length()<=0) return;
                if (isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches a service whose map is about
        // to be nulled.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names goes with unregistering, since results for those runs
            // can no longer arrive.
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save has to happen before cacheMap is set to null, because startSaving registers
        // the map it is given and starts the saver with it.
        saveCurrentCache();
        if (cacheMap!=null) {
            // The map can stay in the static registry after the service is gone. Detaching the
            // listeners stops it from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond getting the
        // service started.
        String action = intent.getAction();
        if (action.equals("com.jalbetix.AudioCache.action.START")) {

            // Nothing to do

        } else if (action.equals("com.jalbetix.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaving returns without saving.
            String cacheFileName = intent.getStringExtra("com.jalbetix.extra.FILENAME");
            if (cacheFileName==null || cacheFileName.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed. Example:
            // lastActivityTime 500 and lastSavedTime 600 skip it, while 700 and 600 save. Without
            // the flag the save always starts.
            if (!intent.getBooleanExtra("com.jalbetix.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(cacheFileName);
            }

        } else if (action.equals("com.jalbetix.AudioCache.action.LOAD_CACHE")) {

            String cacheFileName = intent.getStringExtra("com.jalbetix.extra.FILENAME");
            if (cacheFileName==null || cacheFileName.length()==0) {
                if (currentFileName!=null && currentFileName.length()>0) cacheFileName = currentFileName;
            }
            // startLoading ignores an empty name and a name whose load is already in flight.
            startLoading(cacheFileName);

        } else if (action.equals("com.jalbetix.AudioCache.action.SET_ITEM")) {

            // Nothing to do

        } else if (action.equals("com.jalbetix.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
            // The OVERWRITE extra becomes the overwrite argument, which skips the already-in-cache
            // check.
            boolean force = intent.getBooleanExtra("com.jalbetix.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.jalbetix.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbetix.extra.AUTOPLAY_INTENT");
            download(fromUri, force, play, autoplayIntent);

        } else if (action.equals("com.jalbetix.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
            deleteCache(fromUri);

        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    //==============================================================================================
    // Save cache
    //==============================================================================================
    private long lastActivityTime;
    /**
     * lastActivityTime, lastSavedTime and savingTime all come from System.currentTimeMillis() and
     * start at 0. needsSave compares the first two, and savingTime carries a save's start time
     * until its SAVED result arrives.
     */
    private long lastSavedTime;
    private long savingTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles results of the save startSaving started. Each branch first checks that the name
     * equals savingFileName, so results of an earlier save that a newer one has replaced are
     * ignored. Each branch then clears savingFileName, which lets the same name be saved again,
     * and starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalbetix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                if (null==cacheFileName || !cacheFileName.equals(savingFileName)) return;

                // Only a successful save advances lastSavedTime, to the time the save started.
                // After a cancel or an error, needsSave stays true and the next saveCurrentCache
                // tries again.
                lastSavedTime = savingTime;

                Intent statusIntent = new Intent();
                // Republishes the saver's result as the service's own SAVED broadcast, with the
                // file name, for app listeners.
                statusIntent.setAction("com.jalbetix.AudioCache.broadcast.SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.jalbetix.extra.FILENAME", cacheFileName);
                broadcastManager.sendBroadcast(statusIntent);

                savingFileName = "";

                if (pendingFileName!=null && pendingFileName.length()>0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }

            } else if ("com.jalbetix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                if (null==cacheFileName || !cacheFileName.equals(savingFileName)) return;

                // Listeners get a CANCELLED broadcast with the file name. lastSavedTime does not
                // move.
                broadcastCancelled(cacheFileName);
                savingFileName = "";

                if (pendingFileName!=null && pendingFileName.length()>0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }

            } else if ("com.jalbetix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                if (null==cacheFileName || !cacheFileName.equals(savingFileName)) return;

                // The error broadcast names no file and carries no message.
                broadcastError();
                savingFileName = "";

                if (pendingFileName!=null && pendingFileName.length()>0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }

            }
        }
    }

    /**
     * Both times start at 0, so a new service reports false until a status change or a load stamps
     * lastActivityTime.
     */
    private boolean needsSave() {
        // Example: a status change at 1000 ms after a save at 900 ms gives true. Changes made
        // while a save is running are newer than the lastSavedTime it later sets, which is the
        // time that save started.
        return lastActivityTime>lastSavedTime;
    }

    /**
     * currentFileName starts as "", so nothing is written until a cache has been selected, because
     * startSaving returns on an empty name.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Writes SHAREDPREF_NOTFOUND plus the name as true. apply() writes to disk in the background.
     * A null or empty name is ignored, which matters because the loader receiver can pass an
     * absent FILENAME extra.
     */
    private static void markNotFound(Context context, String filename) {
        if (null==filename || filename.length()<=0) return;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREF, Context.MODE_PRIVATE);
        if (null==prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (null==editor) return;
        editor.putBoolean(SHAREDPREF_NOTFOUND + filename, true);
        editor.apply();
    }

    /**
     * Saves whether or not anything changed, unlike saveCurrentCache, which checks needsSave
     * first.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns without starting anything for an empty name, a null map, or a name whose save is
     * already running. A save for a different name replaces savingFileName, so the saver receiver
     * ignores the earlier run's result. Example: start saving "a", then "b": SAVED for "a" is
     * dropped, and lastSavedTime waits for "b".
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (null==filename || filename.length()<=0) return;
        if (null==cacheMap) return;
        if (filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the name, so the map must be in the registry under that
        // name first.
        register(filename, cacheMap);
        intent.putExtra("com.jalbetix.extra.FILENAME", filename);
        savingFileName = filename;
        // Recorded before the saver starts, so changes made while it runs are newer than the
        // lastSavedTime that SAVED later sets.
        savingTime = System.currentTimeMillis();

        // ContextCompat calls startForegroundService on Android O and later, and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    //===============================================================================================
    // Load cache
    //===============================================================================================
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles two kinds of load, told apart by MERGE_AND_DELETE. Plain loads come from
     * startLoading and are matched against loadingFileName. Merge loads come from mergeCacheFile,
     * and their failures are never broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalbetix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                if (null==filename || filename.length()<=0) return;

                // Merge path: the map found in the registry under the loaded name absorbs the map
                // in use, becomes current, and is registered under currentFileName. Its file is
                // then deleted, the name is marked not found, and its registry entry is removed.
                // Nothing happens if the name is current or has no registered map.
                if (intent.getBooleanExtra("com.jalbetix.extra.MERGE_AND_DELETE", false)) {

                    boolean loaded = false;

                    // merge another cache...
                    if (!filename.equals(currentFileName)) {
                        AudioCacheMap merge = getCacheMap(filename);
                        if (null != merge) {
                            merge.deleteListener = AudioCacheService.this.cacheMapListener;
                            merge.statusListener = AudioCacheService.this.statusListener;
                            // Skips the merge when there is nothing to merge or when both
                            // references are the same map, so a map is never merged into itself.
                            if (merge!=cacheMap && cacheMap!=null) {
                                merge.merge(cacheMap);
                            }
                            cacheMap = merge;
                            AudioCacheService.register(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // Schedule the merged file to be deleted
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Nothing to report for a merged file
                                    }
                                }).execute(path);
                            }
                            // Marking the name means mergeCacheFile will not start this merge
                            // again once the file is gone.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMapsByName!=null) {
                                cacheMapsByName.remove(filename);
                            }
                            loaded = true;
                        }
                    }

                    if (loaded) {
                        // Stamping activity makes needsSave true, so the merged content gets
                        // written under the current file name at the next save.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // load this cache
                    // The load in flight has ended, whichever cache is current now.
                    if (filename.equals(loadingFileName)) loadingFileName = "";
                    if (filename.equals(currentFileName)) {

                        // A LOADED broadcast for a name that is no longer current is otherwise
                        // ignored. For the current name, the loaded map is merged with the one in
                        // use (loadedFromDisk is true).
                        switchCache(filename, true);

                        // The load a deferred request was waiting for has now happened, so the
                        // request is dropped and not run again after the next save.
                        if (filename.equals(pendingFileName)) pendingFileName = "";

                        // The merge in switchCache changed the map in memory, so this stamp makes
                        // the next saveCurrentCache write it out.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.jalbetix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                // A cancel for a load that is not the one in flight, or that has no name, is
                // ignored.
                if (null==filename || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
            } else if ("com.jalbetix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                // A missing file in a merge is recorded, so mergeCacheFile skips it from then on.
                // No broadcast is sent.
                if (intent.getBooleanExtra("com.jalbetix.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    // Do not broadcast anything
                } else {
                    if (null == filename || !filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.jalbetix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
                // A merge that fails with an error is dropped without marking the file, so a later
                // mergeCacheFile call can try it again.
                if (intent.getBooleanExtra("com.jalbetix.extra.MERGE_AND_DELETE", false)) {
                    // Do not broadcast anything
                } else {
                    if (null==filename || !filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sets loadingFileName before starting AudioCacheLoader, so a repeat call for the same name is
     * ignored until a result clears it. A call for a different name replaces it, and the loader
     * receiver then matches cancels and errors only for the newer name.
     */
    void startLoading(String filename) {
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jalbetix.extra.FILENAME", filename);
            loadingFileName = filename;

            startService(intent);

            // Remove file from pending loads
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    //===============================================================================================
    // Select cache
    //===============================================================================================
    private void switchCache(String filename, boolean loadedFromDisk) {
        // Makes filename the current cache. If no map is registered under that name, an empty one
        // is registered and used at once while a load starts, and the LOADED result later calls
        // this again with loadedFromDisk true. On that call, if the registry now holds a different
        // map from the one in use, the map in use is merged into it, so changes made during the
        // load are kept. With false, as when selectCache switches away from a saved file, the
        // registered map is used as it is.
        AudioCacheMap old = cacheMap;
        AudioCacheMap next = getCacheMap(filename);
        if (null==next) {
            next = new AudioCacheMap(cacheMapListener);
            next.statusListener = statusListener;
            register(filename, next);
            startLoading(filename);
        } else {
            next.deleteListener = cacheMapListener;
            next.statusListener = statusListener;
            if (loadedFromDisk && old!=null && next!=old) {
                next.merge(old);
            }
        }
        cacheMap = next;
        currentFileName = filename;
    }

    //===============================================================================================
    // Download File
    //===============================================================================================
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file name that was current
     * when the download started. A broadcast is acted on when that name is still current, or when
     * the current map tracks the URI. DOWNLOADED also goes to startUpdater when the name is not
     * current, so the file that started the download records the result. The five action checks
     * are separate ifs, and at most one can match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME");
            boolean current = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.jalbetix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
                if (null==fromUri || fromUri.length()<=0) return;

                // A DOWNLOADING report also adds the URI to pendingDownloads, so a download this
                // service did not queue still counts as pending.
                if (current || cacheMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.jalbetix.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jalbetix.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.jalbetix.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.jalbetix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
                if (null==fromUri || fromUri.length()<=0) return;

                if (current || cacheMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.jalbetix.extra.TO_PATH");
                    // The item is marked as saved before its status changes, so any status
                    // listener already sees it as saved.
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.jalbetix.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbetix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!=null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent cancelled
                            }
                        }
                    }
                    // handled must be computed before the URI leaves pendingDownloads, or
                    // isPending would always be false here.
                    boolean handled = current || isPending(fromUri);
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, path);

                    // Example: a download starts while "a" is current, and the user switches to
                    // "b", whose map does not track the URI. The block above is skipped, the
                    // pending entry stays, and startUpdater records the file in "a". The updater's
                    // SAVED result then lowers activeDownloads.
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // Also covers a null cache name, for which startUpdater returns without doing
                // anything.
                if (!current) {
                    String path = intent.getStringExtra("com.jalbetix.extra.TO_PATH");
                    startUpdater(cacheFileName, fromUri, path, intent);
                }
            }
            if ("com.jalbetix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
                if (null==fromUri || fromUri.length()<=0) return;

                if (current || cacheMap.isTracked(fromUri)) {
                    // Missing extras default to 0. setProgress(0, 0, false) then shows no progress
                    // bar.
                    long progressBytes = intent.getLongExtra("com.jalbetix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jalbetix.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.jalbetix.extra.TO_PATH");
                    String filename = "";
                    if (path!=null) {
                        // Takes the last path segment after '/', or after '\\' if there is no '/'.
                        // Example: "/files/audio/a.mp3" gives "a.mp3". A path with neither
                        // separator is used whole.
                        int slash = path.lastIndexOf('/');
                        if (slash<0) slash = path.lastIndexOf('\\');
                        filename = path;
                        if (slash>=0) filename = filename.substring(slash+1);
                    }

                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground in download(), so progress updates the
                    // foreground notification and does not add a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.jalbetix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
                if (null==fromUri || fromUri.length()<=0) return;

                if (current || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // CANCELLED sends no broadcast of its own here. It only releases the pending
                    // entry and, when handled, the foreground count.
                    boolean handled = current || isPending(fromUri);

                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.jalbetix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
                if (null==fromUri || fromUri.length()<=0) return;

                if (current || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URI. Without one, the
                    // generic error carries an empty FILE extra.
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jalbetix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.jalbetix.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.jalbetix.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean handled = current || isPending(fromUri);

                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Records a finished download in a cache file other than the current one.
    private void startUpdater(String cacheFileName, String key, String path, Intent source) {
        // Returns without starting the updater if the cache name, key or path is null or empty.
        if (cacheFileName==null || cacheFileName.isEmpty()) return;
        if (key==null || key.isEmpty()) return;
        if (path==null || path.isEmpty()) return;

        Intent intent = new Intent("com.jalbetix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (source!=null) {
            // Copies every extra of the DOWNLOADED broadcast, including AUTOPLAY and
            // AUTOPLAY_INTENT, so the updater receiver can run autoplay. The three puts below then
            // override the cache name, key and path.
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.jalbetix.extra.KEY", key);
        intent.putExtra("com.jalbetix.extra.PATH", path);
        // The result returns as an AudioCacheUpdater broadcast to updaterReceiver.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Built once and reused, so download() and PROGRESS only change the text and the progress on a
     * single notification. The channel id matches the one created in onCreate. setOnlyAlertOnce
     * keeps progress updates from alerting again, and setOngoing keeps the user from swiping it
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String key) {
        // The set is created on first use. ArraySet ignores a key that is already there, so
        // DOWNLOADING after download() adds nothing.
        if (pendingDownloads==null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // Whether a download for this key is tracked as pending
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    //===============================================================================================
    // Broadcast
    //===============================================================================================
    void broadcastLoaded(String cacheFileName) {
        // Every outgoing broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
        // only receivers registered with it in this process get it.
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalbetix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalbetix.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which item
     * failed.
     */
    void broadcastError(
    ) {
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastError(
        String fromUri,
        String error
    ) {
        // Carries a message and the affected URI, for failed deletes and for similar errors.
        Intent intent = new Intent();
        intent.setAction("com.jalbetix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.jalbetix.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    //===============================================================================================
    // AudioCacheController implementation
    //===============================================================================================
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        // Once onDestroy has set cacheMap to null, setStatus, setProgress and setSaved do nothing.
        if (cacheMap!=null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int percent) {
        if (cacheMap!=null) {
            cacheMap.setProgress(key, percent);
        }
    }

    @Override
    public void setSaved(String key, boolean saved) {
        if (cacheMap!=null) {
            cacheMap.setSaved(key, saved);
        }
    }

    @Override
    public void selectCache(String filename) {
        // filename must not be null. The first selection, while currentFileName is empty, calls
        // switchCache with true, so the map in use is merged into the registered map if there is
        // one. Switching from "a" to "b" registers and saves "a" first, then adopts "b" without a
        // merge. Selecting the current name does nothing. If cacheMap is null, the switch happens
        // without a save.
        if (filename.length()>0) {

            if (cacheMap!=null) {
                if (filename.equals(currentFileName)) {
                    // Already selected.
                    return;
                }
                if (currentFileName==null || currentFileName.length()<=0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the current file
                register(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            switchCache(filename, false);
        }
    }

    @Override
    public void mergeCacheFile(String name) {
        // name must not be null. Names marked not found, and the current name, are skipped. The
        // loader is started with MERGE_AND_DELETE, and loadingFileName is left alone, so a merge
        // never blocks or cancels a plain load.
        if (name.length()>0 && !isFileNotFound(name)) {
            if (!name.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jalbetix.extra.FILENAME", name);
                intent.putExtra("com.jalbetix.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for a null or empty key, and for a name with no entry in preferences.
     */
    private boolean isFileNotFound(String key) {
        if (key==null) return false;
        if (key.length()<=0) return false;
        SharedPreferences prefs = getSharedPreferences(SHAREDPREF, Context.MODE_PRIVATE);
        if (null==prefs) return false;
        return prefs.getBoolean(SHAREDPREF_NOTFOUND + key, false);
    }

    @Override
    public boolean download(
        String fromUri,
        boolean overwrite,
        boolean play,
        PendingIntent autoplayIntent
    ) {
        // A URI already pending returns true without starting a second download, even when
        // overwrite is requested.
        if (isPending(fromUri)) {
            // Already downloading...
            return true;
        }
        // Returns false when there is no map, when the URI is empty, or when caching is disabled.
        // It returns true when the download was queued or when the file is already cached.
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    // A cached entry whose file is gone from disk falls through and is downloaded
                    // again.
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        // No need to download again...
                        Intent intent = new Intent();
                        intent.setAction("com.jalbetix.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
                        intent.putExtra("com.jalbetix.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (CacheSettings.isEnabled()) {
                // The service posts the notification itself to run in the foreground. The
                // counter rises only here, where a download is queued.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The path is created, stored in the map and read back, so the downloader writes
                // to the path the map records.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
                intent.putExtra("com.jalbetix.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.jalbetix.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jalbetix.extra.AUTOPLAY", play);
                // Recording the cache that is current now lets FileDownloaderReceiver later tell
                // whether the result still belongs to the current cache, or must go to
                // startUpdater.
                intent.putExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.jalbetix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.jalbetix.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                intent.putStringArrayListExtra("com.jalbetix.extra.UNACCEPTABLE_MIME_TYPES", array);
                startService(intent);

                // The URI is added after the download starts, which makes later calls for it
                // return early.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The result arrives as a CANCELLED
            // broadcast, and FileDownloaderReceiver releases the pending entry and the count
            // there.
            if (status==CacheItem.CacheState.QUEUED || status==CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.jalbetix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.jalbetix.extra.FROM_URI", fromUri);
                intent.putExtra("com.jalbetix.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Downloads without overwrite and without autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        // Returns false when there is no map, the URI is empty, caching is disabled, or the item
        // is not cached. Returns true otherwise, including when the stored path is empty and
        // nothing changes.
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            if (CacheSettings.isEnabled() && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (null==path || path.length()<=0) return true;
                // An existing file is deleted by a task, and the map is updated and DELETED is
                // broadcast only when the callback reports success.
                if (new File(path).exists()) {
                    // Schedule the file to be deleted
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // The service may have been destroyed meanwhile.
                                if (cacheMap!=null) {
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // Assume it is not there...
                    cacheMap.setSaved(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() once the map is gone. isTracked and isCached return false, and
        // getCachePath returns "" in the same case.
        if (cacheMap!=null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String fromUri) {
        if (cacheMap!=null) return cacheMap.isTracked(fromUri);
        return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap!=null) return cacheMap.isCached(fromUri);
        return false;
    }

    @Override
    public String getCachePath(String forUri) {
        if (cacheMap!=null) return cacheMap.getPath(forUri);
        return "";
    }
}
