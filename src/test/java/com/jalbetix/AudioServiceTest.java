/*
 * Tests AudioService's playback under Robolectric, bound as the screens bind it, with station
 * playlists built from resources and ShadowMediaPlayer told how long each address lasts. The
 * receiver turns state, track, text and error broadcasts into strings in heard and collects
 * position broadcasts in positions, so a test can compare the whole order of events. start
 * delivers an intent and then runs the main looper, so what that command causes is recorded before
 * the next step. Later steps advance the looper clock to reach position updates, track ends and
 * scheduled player errors.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The tests show Radio243924's entries in order: JAZZ at 0, BLUES at 1, EVENING at 2.
     * INTERVIEW is Radio243925's entry at 2. media registers player info under these exact
     * strings.
     */
    private static final String JAZZ = "http://localhost:8765/stream/jazz";
    private static final String BLUES = "http://localhost:8765/blues.pls?streams=blues,soul";
    private static final String EVENING = "http://localhost:8765/files/evening.wav?seconds=3";
    private static final String INTERVIEW = "http://localhost:8765/files/interview.wav?seconds=4";

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the service broadcast: state names, "track", "text:…" and "error:…". */
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds SEEK_POSITION from each POSITION_CHANGED. The -2 default marks a broadcast that came
     * without one.
     */
    private final List<Integer> positions = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("STATE_CHANGED")) {
                heard.add(intent.getStringExtra("com.jalbetix.extra.STATE"));
            } else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                heard.add("text:" + intent.getStringExtra("com.jalbetix.extra.NOW_PLAYING_TEXT"));
            } else if (action.endsWith("TRACK_CHANGED")) {
                heard.add("track");
            } else if (action.endsWith("ERROR")) {
                heard.add("error:" + intent.getStringExtra("com.jalbetix.extra.ERROR_MESSAGE"));
            } else {
                // The filter lets only POSITION_CHANGED reach this branch.
                positions.add(intent.getIntExtra("com.jalbetix.extra.SEEK_POSITION", -2));
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.jalbetix.broadcast.STATE_CHANGED");
        filter.addAction("com.jalbetix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.jalbetix.broadcast.POSITION_CHANGED");
        filter.addAction("com.jalbetix.broadcast.TRACK_CHANGED");
        filter.addAction("com.jalbetix.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Created but not started: the service only gets start commands through start below.
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound as the screens bind it.
        Intent start = new Intent("com.jalbetix.audio.action.START", null, context, AudioService.class);
        // The binder's serviceRef gives the AudioService that commands are sent to.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * ownerClassName becomes the screen the notification opens; the first test checks it is
     * com.jalbetix.Radio243924.
     */
    private Playlist station(String owner, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = owner;
        seed.ownerClassName = "com.jalbetix." + owner;
        return seed.fromResources(context, files, titles, descriptions, types).build();
    }

    private Playlist radio243924() {
        return station("Radio243924", R.array.Radio243924_track_files, R.array.Radio243924_track_titles,
                R.array.Radio243924_track_descriptions, R.array.Radio243924_track_types);
    }

    /**
     * The second MediaInfo value is the preparation delay, so these sources prepare without any
     * clock advance. Host uses 200 instead.
     */
    private static void media(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void start(Intent intent) {
        // Every command gets start id 1. The idle lets the broadcasts it causes arrive before the
        // caller checks heard.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * TRACK_INDEX picks the entry. In the first test -1 makes entry 0 play.
     */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.jalbetix.extra.TRACK_INDEX", trackIndex);
        start(intent);
    }

    @Test
    public void playShowsPreparingThenPlayingWithTheTextThenPausesResumesAndStops() {
        media(JAZZ, 600000);
        Playlist playlist = radio243924();
        service.setPlaylist(playlist);
        service.playerType = 3;

        start(service.getPlayAction(), -1);

        // The order is fixed: Preparing first, then the track change and its text, then Playing
        // once the player is prepared.
        assertEquals(Arrays.asList("Preparing", "track", "text:Jazz Live", "Playing"), heard);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isStreaming());
        // The foreground notification's content intent must open the station's screen and mark
        // that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.jalbetix.Radio243924", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // With 2000 ms of clock, at least two position broadcasts arrive and the last is at 1000
        // ms or later.
        assertTrue(positions.size() >= 2);
        assertTrue(positions.get(positions.size() - 1) >= 1000);

        heard.clear();
        start(service.getPauseAction(), 0);
        int pausedAt = service.getPosition();
        positions.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // While paused, no position broadcast arrives over 2000 ms of clock.
        assertTrue(positions.isEmpty());
        // PLAY of the paused entry resumes it where it was.
        start(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing"), heard);
        assertEquals(pausedAt, service.getPosition());

        heard.clear();
        start(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), heard);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // After a stop the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndRepeatOneReplaysAtTheEndOfATrack() {
        media(JAZZ, 2000);
        media(BLUES, 2000);
        media(EVENING, 2000);
        Playlist playlist = radio243924();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        // With ALL_TRACKS, next from the last entry (2) wraps to 0 and previous from 0 wraps back
        // to 2.
        start(service.getPlayAction(), 2);
        start(service.getNextAction(), 0);
        assertEquals(JAZZ, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        start(service.getPreviousAction(), 0);
        assertEquals(EVENING, service.getCurrentItem().uri);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, next from the last entry stops instead of wrapping.
        start(service.getNextAction(), 0);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        heard.clear();
        // At 2000 ms the track ends and ONE_TRACK replays entry 1. heard was cleared after the
        // play, so this list is the replay alone, with the same events as a fresh start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Arrays.asList("Preparing", "track", "text:Blues and Soul", "Playing"), heard);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsAndBroadcastsError() {
        // JAZZ fails as soon as it is set as the source. EVENING plays and then raises a player
        // error 500 ms in.
        ShadowMediaPlayer.addException(DataSource.toDataSource(JAZZ), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(600000, 0);
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EVENING), failing);
        service.setPlaylist(radio243924());

        start(service.getPlayAction(), 0);
        // A source that cannot be set still broadcasts Preparing, track and text first, then
        // Stopped, and the error names the entry's title.
        assertEquals(Arrays.asList("Preparing", "track", "text:Jazz Live", "Stopped", "error:Cannot play Jazz Live"), heard);

        start(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The error at 500 ms gives the same Stopped and error pair as a failure at the start.
        assertEquals(Arrays.asList("Stopped", "error:Cannot play Evening News"), heard);
    }

    @Test
    public void playForAListItLacksLoadsItAndPlaysOnceTheManagerBringsIt() throws Exception {
        media(INTERVIEW, 600000);
        Playlist other = radio243924();
        service.setPlaylist(other);
        Playlist saved = station("Radio243925", R.array.Radio243925_track_files, R.array.Radio243925_track_titles,
                R.array.Radio243925_track_descriptions, R.array.Radio243925_track_types);
        // The manager reads this file when its load intent runs, so it must exist before the load
        // is handled.
        new Playlist.PlaylistLoader(saved).write(context, "Radio243925_playlist.json");
        Intent load = Radio243925_PlaylistManager.createLoadIntent(context, "Radio243925_playlist.json");
        Intent play = new Intent("com.jalbetix.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.jalbetix.extra.TRACK_INDEX", 2);
        play.putExtra("com.jalbetix.extra.PLAYLIST_ID", "com.jalbetix.Radio243925");
        play.putExtra("com.jalbetix.extra.TITLE", "Interview");
        // Sending the pending intent starts the load intent as a service, which Robolectric
        // records and the test picks up next.
        play.putExtra("com.jalbetix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));

        start(play);

        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.jalbetix.Radio243925.PlaylistManager.action.LOAD", fired.getAction());
        // Only Preparing and the text arrive: no track change while the list is missing.
        assertEquals(Arrays.asList("Preparing", "text:Interview"), heard);
        assertEquals("Interview", service.getNowPlayingText());

        // Another list's load does not end the wait.
        deliverFromWorker(radio243924());
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.PlayerState.Preparing, service.getState());

        // Runs the manager's load on the test thread. The idle afterwards lets the service act on
        // what it delivered.
        Robolectric.buildIntentService(Radio243925_PlaylistManager.class, fired).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        Playlist loaded = service.getPlaylist();
        // Gives the expected list the same current entry as the loaded one before matches compares
        // them.
        saved.setCurrentIndex(2);
        assertTrue(loaded.matches(saved));
        assertTrue(service.isPlaying());
        assertEquals(INTERVIEW, service.getCurrentItem().uri);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, loaded.playerState);
        assertEquals(AudioService.PlayerState.Stopped, other.playerState);
    }

    /**
     * Calls onPlaylistLoaded from another thread, as a service's worker would. The join waits up
     * to 10 seconds, and the idle then runs whatever that call posted to the main looper.
     */
    private void deliverFromWorker(final Playlist playlist) throws InterruptedException {
        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        manager.start();
        manager.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
