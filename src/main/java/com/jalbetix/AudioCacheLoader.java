/*
 * Loads a cache index file in the background for the cache service. If the file exists, it is
 * parsed into a fresh map that is registered under the file's name. The outcome is broadcast
 * locally as LOADED, ERROR or FILE_NOT_FOUND, together with the file name and the caller's
 * MERGE_AND_DELETE flag.
 */
package com.jalbetix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map on its worker thread and registers the map under
 * that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
        String result;
        // A missing file is reported without any attempt to open it.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map is built without a delete listener, since it is only read here.
            AudioCacheMap map = new AudioCacheMap(null);
            // A read or parse failure reaches this code as an IOException. The result is then
            // ERROR and the map is never registered.
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                // Registered before LOADED: the service looks the map up by name when LOADED
                // arrives.
                AudioCacheService.register(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result is appended to the action name, for example the prefix plus "LOADED".
        Intent broadcast = new Intent("com.jalbetix.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalbetix.extra.FILENAME", filename);
        // The flag is echoed back unchanged so that the receiver knows whether to merge this map
        // and delete its file.
        broadcast.putExtra("com.jalbetix.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.jalbetix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
