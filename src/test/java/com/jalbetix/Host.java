package com.jalbetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the screens under Robolectric: it binds AudioService for them, runs
 * the services they start, and lets time pass on the main looper while background work finishes.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() {
        // An asset is told apart by where it starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // What the media at each address holds: the stub's streams are endless, its files last
        // the seconds their address names, and the rest (assets) two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = address(source);
            Matcher seconds = Pattern.compile("seconds=(\\d+)").matcher(uri);
            int duration = uri.contains("/stream/") ? 3600000 : seconds.find() ? 1000 * Integer.parseInt(seconds.group(1)) : 2000;
            return new ShadowMediaPlayer.MediaInfo(duration, 200);
        });
        audio = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class.getName(), audio);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /** Where an asset of the station starts in the app's package: an asset's descriptors differ by it. */
    private long assetOffset(String station, String file) {
        try {
            // Robolectric lists the files below the folder with their subfolder paths, not the
            // subfolders themselves.
            for (String entry : app.getAssets().list(station)) {
                String path = entry.endsWith("/" + file) ? entry : entry + "/" + file;
                try (AssetFileDescriptor fd = app.getAssets().openFd(station + "/" + path)) {
                    return fd.getStartOffset();
                } catch (IOException e) {
                    // not in this folder
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no asset " + file + " for " + station);
    }

    /** The address a shadowed data source was made from. */
    private static String address(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives each remote file of a station the tags a tag reader finds in it.
     */
    void registerTags(String station) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(res.getIdentifier(station + "_track_files", "array", app.getPackageName()));
        String[] titles = res.getStringArray(res.getIdentifier(station + "_track_titles", "array", app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(station + "_track_types", "array", app.getPackageName()));
        for (int i = 0; i < files.length; i++) {
            DataSource source = null;
            if (types[i].equals("file")) {
                source = DataSource.toDataSource(files[i], new HashMap<String, String>());
            } else if (types[i].equals("asset")) {
                source = DataSource.toDataSource(null, assetOffset(station, files[i]), 0);
            }
            if (source != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Radio Crew");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, station + " Recordings");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            }
        }
    }

    /**
     * Runs started services and the main looper, 50 ms of clock at a time, until done says so or
     * the real time runs out; returns done's last answer.
     */
    boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return done.getAsBoolean();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                return;
            }
            ServiceController<? extends Service> controller = running.get(type.getName());
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type.getName(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
