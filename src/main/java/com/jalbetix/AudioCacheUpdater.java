/*
 * Records a finished download in a named cache index and saves that index. The map registered
 * under the name is used when there is one; otherwise the file is read into a fresh map, or the
 * map starts empty when no file exists. The key is then marked saved, given its path and set to
 * DOWNLOADED, and the whole map is written back. A local broadcast reports SAVED, carrying the
 * path and the autoplay details, or ERROR.
 */
package com.jalbetix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and saves that file. The map registered under the name is used
 * if there is one, else the file is read.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        String filename = intent.getStringExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalbetix.extra.KEY");
        String path = intent.getStringExtra("com.jalbetix.extra.PATH");
        // Built before any work so that both outcomes carry the key.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalbetix.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Without a registered map, the file is read if it exists. Otherwise the map stays
            // empty and the file is created by the write below.
            if (map == null) {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.read(in);
                    }
                }
            }
            // saved and path are set before the status, so a listener on a registered map already
            // sees the finished entry when setStatus notifies it. A freshly read map has no
            // listener.
            map.setSaved(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole index is rewritten, replacing the previous file.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            // The autoplay flag and PendingIntent are passed through unchanged for the receiver to
            // act on.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbetix.extra.AUTOPLAY_INTENT");
            broadcast.setAction("com.jalbetix.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.jalbetix.extra.PATH", path);
            broadcast.putExtra("com.jalbetix.extra.AUTOPLAY", intent.getBooleanExtra("com.jalbetix.extra.AUTOPLAY", false));
            broadcast.putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.jalbetix.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
