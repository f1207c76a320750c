/*
 * Tests AudioCacheService under Robolectric against a local RadioServer. Each test starts the
 * service with intents through the application, and await stands in for Android: it takes the
 * queued starts, keeps one service instance per class, delivers each start, runs the main looper
 * and polls the recorded local broadcasts until the one wanted shows up. The receiver, the
 * received list, the services map and startId are shared by every call within a test. They cover
 * downloading, cache hits, deletion, refusing a web page, cancelling through the bound controller,
 * saving and reloading the index, and a change made while a save is under way.
 */
package com.jalbetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are this prefix plus "action." and a name, broadcasts this prefix plus "broadcast."
     * and a name.
     */
    private static final String CACHE = "com.jalbetix.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper runs. await empties it on a match, so broadcasts
     * that came earlier, such as DOWNLOADING before DOWNLOADED, are dropped with it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Keyed by class name, so a second start of the same service reaches the instance the first
     * one created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised for each delivered start, so every start of a service gets a new, larger id.
     */
    private int startId;
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and server.url builds the addresses the tests download
        // from.
        server = RadioServer.start(0);
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast and the loader's LOADED must be listed here, or await cannot see
        // them and times out.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addAction("com.jalbetix.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // The broadcast manager outlives the test, so its receivers, the services' included, go.
    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /**
     * The explicit class matters: await reads the component's class name from each queued start,
     * and without setClass there is none.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(CACHE + "action." + action).setClass(app, AudioCacheService.class)
                .putExtra("com.jalbetix.extra.FROM_URI", uri);
    }

    /**
     * Only valid once await has run a start for the service, since before that the map holds no
     * controller for it.
     */
    private AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Does what Android does with started services: one instance per class, each start delivered
     * to it. Runs until a broadcast with this action (and STATUS, if given) arrives.
     */
    @SuppressWarnings("unchecked")
    private Intent await(String action, String status) throws Exception {
        // Up to 20 seconds of real time. Each pass drains the queued starts, runs the main looper,
        // scans what arrived and sleeps 20 ms so the service's background work can move on.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // getNextStartedService removes what it returns, so each start is delivered exactly
            // once.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // The first start builds and creates the instance, and the same start is then
                    // delivered to it like any later one.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    services.put(name, service);
                }
                service.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The first match wins. Clearing then drops every other broadcast from this pass,
            // including any that came after it.
            for (Intent intent : received) {
                if (intent.getAction().equals(action)
                        && (status == null || status.equals(intent.getStringExtra("com.jalbetix.extra.STATUS")))) {
                    received.clear();
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        // The message lists everything received, to show what came in place of the wanted
        // broadcast.
        throw new AssertionError("no " + action + " " + received);
    }

    /**
     * Precondition: uri is not already cached, since a cached uri is answered with
     * ALREADY_IN_CACHE and this wait times out.
     */
    private String download(String uri) throws Exception {
        app.startService(cacheIntent("DOWNLOAD", uri));
        return await(CACHE + "broadcast.DOWNLOADED", null).getStringExtra("com.jalbetix.extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheServedFileAndASecondDownloadFindsItInTheCacheOutOfTheForeground() throws Exception {
        String uri = server.url("/files/tune.wav?seconds=2");

        String path = download(uri);

        // The stored bytes must equal what the server sends for "tune" at 2 seconds.
        assertArrayEquals(RadioServer.wav("tune", 2), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cacheService().isCached(uri));
        // Right after a download the state is DOWNLOADED. The repeat below expects READY, so
        // answering from the cache changes the state.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService().getCacheItem(uri).state);

        app.startService(cacheIntent("DOWNLOAD", uri));
        assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE", null).getStringExtra("com.jalbetix.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cacheService().getCacheItem(uri).state);
        // Answering from the cache must also leave the service out of the foreground.
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = server.url("/files/gone.wav?seconds=1");
        String path = download(uri);

        app.startService(cacheIntent("DELETE", uri));

        assertEquals(path, await(CACHE + "broadcast.DELETED", null).getStringExtra("com.jalbetix.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService().isCached(uri));
    }

    @Test
    public void aPageInPlaceOfTheFileIsRefused() throws Exception {
        // The server's status page stands in for an audio file the server did not give.
        String uri = server.url("/7.html");

        app.startService(cacheIntent("DOWNLOAD", uri));

        await(CACHE + "broadcast.ERROR", null);
        assertEquals(CacheItem.CacheState.ERROR, cacheService().getCacheItem(uri).state);
        assertFalse(cacheService().isCached(uri));
        // No partial file may be left at the path the uri would have been cached under.
        assertFalse(new File(cacheService().getCachePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The query is what keeps this transfer running long enough for the cancel to arrive while
        // it is still going.
        String uri = server.url("/files/slow.wav?seconds=30&kbps=8");
        app.startService(cacheIntent("DOWNLOAD", uri));
        // DOWNLOADING carries the target path early, so the test can check afterwards that the
        // partial file is gone.
        String path = await(CACHE + "broadcast.DOWNLOADING", null).getStringExtra("com.jalbetix.extra.TO_PATH");

        // A screen cancels through the bound service.
        ServiceBinder<?> binder = (ServiceBinder<?>) cacheService().onBind(new Intent());
        ((AudioCacheController) binder.serviceRef.get()).cancelDownload(uri);

        // A cancel is reported as STATUS_CHANGE with STATUS "CANCELLED", not as a broadcast of its
        // own.
        await(CACHE + "broadcast.STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService().getCacheItem(uri).state);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aSavedIndexLoadsBackInANewServiceEachTimeAsked() throws Exception {
        String uri = server.url("/files/kept.wav?seconds=1");
        String path = download(uri);
        // A value that did not come from the download, so the reload shows that progress is stored
        // too.
        cacheService().setProgress(uri, 42);

        app.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra("com.jalbetix.extra.FILENAME", "test_cache.dat"));
        await(CACHE + "broadcast.SAVED", null);
        // The map registered under the file name at save time, kept to compare against the loaded
        // one.
        AudioCacheMap saved = AudioCacheService.getCacheMap("test_cache.dat");

        // As after a restart: a new service, and nothing registered under the name.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.register("test_cache.dat", null);
        app.startService(new Intent(CACHE + "action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra("com.jalbetix.extra.FILENAME", "test_cache.dat"));
        await("com.jalbetix.AudioCacheLoader.broadcast.LOADED", null);

        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertNotNull(loaded);
        // A different object shows that the load read the file and did not return the map
        // registered at save time.
        assertNotSame(saved, loaded);
        CacheItem item = loaded.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        assertEquals(42, item.progress);

        // A second load of the same name must also answer LOADED, not stay silent because it is
        // already loaded.
        app.startService(new Intent(CACHE + "action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra("com.jalbetix.extra.FILENAME", "test_cache.dat"));
        await("com.jalbetix.AudioCacheLoader.broadcast.LOADED", null);
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavingIsSavedNextTime() throws Exception {
        String uri = server.url("/files/late.wav?seconds=1");
        download(uri);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra("com.jalbetix.extra.FILENAME", "test_cache.dat");

        // The running instance is called directly, so await has no queued start to deliver for
        // this save and only waits for its broadcast.
        cacheService().onStartCommand(save, 0, 0);
        // A change a moment after the save started, before the saver has run.
        Thread.sleep(5);
        // Lands while the first save is running, after the index was changed before it.
        cacheService().setStatus(uri, CacheItem.CacheState.READY);
        await(CACHE + "broadcast.SAVED", null);

        // putExtra changes the save intent itself. The test needs SAVED back even with
        // ONLY_IF_CHANGED set, so the change made during the first save must still count as
        // unsaved.
        cacheService().onStartCommand(save.putExtra("com.jalbetix.extra.ONLY_IF_CHANGED", true), 0, 0);
        await(CACHE + "broadcast.SAVED", null);
    }
}
