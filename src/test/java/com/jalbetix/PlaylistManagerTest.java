/*
 * Integration tests for the per-station playlist manager services, driven by the same intents the
 * screens send while the stub radio server answers playlist and stream requests. The run helper
 * registers a local broadcast receiver for the station's five result broadcasts and runs one
 * intent through a freshly built service. It then drains the main looper so the queued broadcasts
 * arrive, and returns their short names while leaving the intents in received. Each manager's list
 * is set and read through static accessors, so tests seed it before expanding or saving and read
 * it back after loading.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the playlist managers by the intents the screens send, against the stub radio server on
 * the port that the station arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.jalbetix.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the loose age limit for loads that are
     * expected to succeed.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by run's receiver and cleared at the start of each run, so it holds only the last
     * run's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private RadioServer server;

    @Before
    public void startServer() throws Exception {
        server = RadioServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The header-only list that a screen's expandPlaylist hands to its manager. */
    private Playlist template(String n) {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Radio" + n + "/radio_playlist_859611_700909_" + n;
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        seed.ownerClassName = "com.jalbetix.Radio" + n;
        return seed.build();
    }

    /**
     * Looks up a station array by name: for example, n "243924" and kind "files" give
     * Radio243924_track_files. getIdentifier gives 0 when no such array exists.
     */
    private int array(String n, String kind) {
        return context.getResources().getIdentifier("Radio" + n + "_track_" + kind, "array", context.getPackageName());
    }

    /**
     * Combines an explicit component with the station-specific action, e.g.
     * com.jalbetix.Radio243924.PlaylistManager.action.LOAD, and adds the file name
     * Radio243924_playlist.json that save and load share.
     */
    private Intent intent(Class<?> manager, String n, String action) {
        Intent i = new Intent("com.jalbetix.Radio" + n + ".PlaylistManager.action." + action, null, context, manager);
        i.putExtra(EXTRA + "FILENAME", "Radio" + n + "_playlist.json");
        return i;
    }

    /**
     * Expansion takes the four array ids rather than their contents; the flag decides whether a
     * PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private Intent expand(Class<?> manager, String n, boolean save) {
        Intent i = intent(manager, n, "EXPAND");
        i.putExtra(EXTRA + "FILES_RES_ID", array(n, "files"));
        i.putExtra(EXTRA + "TITLES_RES_ID", array(n, "titles"));
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(n, "descriptions"));
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(n, "types"));
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return i;
    }

    /**
     * A file older than maxAge milliseconds is reported as STALE, as the stale-file test shows.
     */
    private Intent load(Class<?> manager, String n, long maxAge) {
        Intent i = intent(manager, n, "LOAD");
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    /** Runs one intent through a new manager; returns the names of the broadcasts it sent. */
    private List<String> run(Class<? extends IntentService> manager, String n, Intent intent) {
        String prefix = "com.jalbetix.Radio" + n + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        received.clear();
        lbm.registerReceiver(receiver, filter);
        // handleIntent runs the service's work on the test thread. LocalBroadcastManager only
        // posts delivery to the main looper, so idling the looper is what fills received before
        // the receiver is removed.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        lbm.unregisterReceiver(receiver);
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Strips the station prefix: for example,
            // ...Radio243924.PlaylistManager.broadcast.PLAYLIST_LOADED becomes PLAYLIST_LOADED.
            names.add(i.getAction().substring(prefix.length()));
        }
        return names;
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void radio243924ExpandsItsPlaylistFileThenSavesAndLoadsTheList() {
        Class<Radio243924_PlaylistManager> pm = Radio243924_PlaylistManager.class;
        Radio243924_PlaylistManager.setCurrentPlaylist(template("243924"));

        // With the save flag off, expansion reports only PLAYLIST_EXPANDED, which carries the
        // owner class name as PLAYLIST_ID.
        assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), run(pm, "243924", expand(pm, "243924", false)));
        assertEquals("com.jalbetix.Radio243924", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio243924_PlaylistManager.getCurrentPlaylist();
        // The stub server answers on port 8765, the port the station arrays name, so the expanded
        // addresses are fixed: three streams and one plain file with a seconds query.
        assertEquals(Arrays.asList("http://localhost:8765/stream/jazz", "http://localhost:8765/stream/blues",
                "http://localhost:8765/stream/soul", "http://localhost:8765/files/evening.wav?seconds=3"), uris(expanded));

        assertEquals(Collections.singletonList("PLAYLIST_SAVED"), run(pm, "243924", intent(pm, "243924", "SAVE")));
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"), run(pm, "243924", load(pm, "243924", DAY)));
        Playlist loaded = Radio243924_PlaylistManager.getCurrentPlaylist();
        // Loading replaces the static list with a new object that matches the one saved.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
    }

    @Test
    public void radio243924ReportsAMissingOrStaleFileAsNotLoaded() throws Exception {
        Class<Radio243924_PlaylistManager> pm = Radio243924_PlaylistManager.class;
        // No SAVE has run yet in this test, so the load finds no file.
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), run(pm, "243924", load(pm, "243924", DAY)));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        Radio243924_PlaylistManager.setCurrentPlaylist(template("243924"));
        run(pm, "243924", intent(pm, "243924", "SAVE"));
        // Saving and then waiting 30 ms makes the file older than the 10 ms limit of the next
        // load, which therefore reports STALE.
        Thread.sleep(30);
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), run(pm, "243924", load(pm, "243924", 10)));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // The load intent that AudioService fires has no age limit.
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"),
                run(pm, "243924", Radio243924_PlaylistManager.createLoadIntent(context, "Radio243924_playlist.json")));
    }

    @Test
    public void everyManagerReportsACutShortFileAsALoadError() throws Exception {
        List<Class<? extends IntentService>> managers = Arrays.asList(Radio243924_PlaylistManager.class,
                Radio243925_PlaylistManager.class, Radio244198_PlaylistManager.class, Radio244203_PlaylistManager.class,
                Radio244207_PlaylistManager.class, Radio244214_PlaylistManager.class, Radio244221_PlaylistManager.class,
                Radio244233_PlaylistManager.class);
        for (Class<? extends IntentService> pm : managers) {
            // Class names have the form Radio243924_PlaylistManager, so characters 5 to 10 are the
            // station number.
            String n = pm.getSimpleName().substring(5, 11);
            try (OutputStream out = context.openFileOutput("Radio" + n + "_playlist.json", Context.MODE_PRIVATE)) {
                // This JSON is cut off with no closing brace, so the file exists but parsing
                // fails, and the result is a load error rather than NOT_FOUND.
                out.write("{\"saved\": 17".getBytes("UTF-8"));
            }
            assertEquals(n, Collections.singletonList("PLAYLIST_NOT_LOADED"), run(pm, n, load(pm, n, DAY)));
            assertEquals(n, "ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // The same status must also be stored in the station's PlaylistManager preferences
            // under STATUS.
            assertEquals(n, "ERROR_LOADING", context.getSharedPreferences("com.jalbetix.Radio" + n + ".PlaylistManager",
                    Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    /**
     * Takes each manager's static setter and getter as arguments, because Radio244214's are named
     * setLastPlaylist and getLastPlaylist rather than the current-playlist pair.
     */
    private void expandThenLoad(Class<? extends IntentService> pm, String n, Consumer<Playlist> set, Supplier<Playlist> get) {
        set.accept(template(n));
        // With the save flag on, both broadcasts arrive in this order: EXPANDED, then SAVED.
        assertEquals(n, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(pm, n, expand(pm, n, true)));
        assertEquals(n, "com.jalbetix.Radio" + n, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = get.get();
        // Each playlist file of the station data names two streams.
        String[] types = context.getResources().getStringArray(array(n, "types"));
        // Each playlist entry becomes two streams, which adds one entry per playlist: for example,
        // three types of which one is playlist give 3 + 1 = 4 entries.
        int expected = types.length + Collections.frequency(Arrays.asList(types), "playlist");
        assertEquals(n, expected, expanded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertNotEquals(n, AudioItem.TrackType.PLAYLIST, expanded.getItem(i).type);
        }

        // The load reads the file that the expand saved, giving a new object that matches.
        assertEquals(n, Collections.singletonList("PLAYLIST_LOADED"), run(pm, n, load(pm, n, DAY)));
        assertNotSame(n, expanded, get.get());
        assertTrue(n, get.get().matches(expanded));
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoadsItsStation() {
        // Radio243924 is covered by the tests above, where its expand runs without saving.
        expandThenLoad(Radio243925_PlaylistManager.class, "243925",
                Radio243925_PlaylistManager::setCurrentPlaylist, Radio243925_PlaylistManager::getCurrentPlaylist);
        expandThenLoad(Radio244198_PlaylistManager.class, "244198",
                Radio244198_PlaylistManager::setCurrentPlaylist, Radio244198_PlaylistManager::getCurrentPlaylist);
        expandThenLoad(Radio244203_PlaylistManager.class, "244203",
                Radio244203_PlaylistManager::setCurrentPlaylist, Radio244203_PlaylistManager::getCurrentPlaylist);
        expandThenLoad(Radio244207_PlaylistManager.class, "244207",
                Radio244207_PlaylistManager::setCurrentPlaylist, Radio244207_PlaylistManager::getCurrentPlaylist);
        expandThenLoad(Radio244214_PlaylistManager.class, "244214",
                Radio244214_PlaylistManager::setLastPlaylist, Radio244214_PlaylistManager::getLastPlaylist);
        expandThenLoad(Radio244221_PlaylistManager.class, "244221",
                Radio244221_PlaylistManager::setCurrentPlaylist, Radio244221_PlaylistManager::getCurrentPlaylist);
        expandThenLoad(Radio244233_PlaylistManager.class, "244233",
                Radio244233_PlaylistManager::setCurrentPlaylist, Radio244233_PlaylistManager::getCurrentPlaylist);
    }
}
