/*
 * Saves the cache index in the background. The map registered under the intent's file name is
 * written to the app-private file of that name, and SAVED or ERROR is broadcast locally with the
 * name. Requests are handled one at a time on the service's single worker thread, so two saves
 * never write the file at once.
 */
package com.jalbetix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's storage, on its worker
 * thread.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.jalbetix.extra.FILENAME");
        String result = "ERROR";
        // If no map is registered under the name, the result is ERROR and the file is left
        // unchanged.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents. write holds the map's lock while it runs,
            // so changes made on other threads wait until the index is written.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome is appended to the action name, for example the prefix plus "SAVED".
        Intent broadcast = new Intent("com.jalbetix.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalbetix.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
