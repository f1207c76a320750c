/*
 * Parameterised over the eight station screens, each test first starts the stub radio server and a
 * Host. It then launches the station's activity as the launcher would and waits until the audio
 * service plays. After that it exercises one feature: row taps, play controls, shuffle and repeat
 * indicators and menu items, sharing, refresh of expandable lists, track-info dialogs for streams,
 * files and assets, or surviving a reopen or recreate. Rows are read through the RecyclerView's
 * adapter and its visible children, dialogs through Robolectric's ShadowDialog, and every wait
 * goes through host.runUntil with a time limit.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each job of a station screen, through the screen as the launcher starts it, beside the stub
 * radio server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio243924"}, {"Radio243925"}, {"Radio244198"}, {"Radio244203"},
                {"Radio244207"}, {"Radio244214"}, {"Radio244221"}, {"Radio244233"}});
    }

    private final String station;
    private RadioServer server;
    private Host host;
    /**
     * Set by open and used to pause, stop, destroy or recreate the screen; after a recreate,
     * screen must be reread from it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String station) {
        this.station = station;
    }

    @Before
    public void launch() throws Exception {
        launch(new Intent());
    }

    /** Starts the stub server, the host and the screen as the launcher does, with these extras. */
    private void launch(Intent extras) throws Exception {
        // Each launch gets a fresh server and host, since stop shuts down the previous ones.
        server = RadioServer.start();
        host = new Host();
        host.registerTags(station);
        // Names the station's activity by class within host.app, e.g. com.jalbetix.Radio243924,
        // and carries any extras such as AutoPlayTrack.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, "com.jalbetix." + station).putExtras(extras);
        open(launcher);
        host.runUntil(() -> audio().isPlaying(), 10000);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent launcher) throws Exception {
        // setup takes the activity through create, start and resume. The class comes from the
        // intent's component, so open can also reopen a screen from its own intent.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        screen = controller.get();
        // Rows appear only after the list loads, so the tests wait until the RecyclerView has
        // children.
        host.runUntil(() -> list().getChildCount() > 0, 10000);
    }

    @After
    public void stop() {
        // Order matters: the screen goes first, then the audio service, then the server. Tests
        // that relaunch call this themselves, and the @After call then stops the newer instances.
        controller.pause().stop().destroy();
        host.audio.destroy();
        server.stop();
    }

    private AudioService audio() {
        return host.audio.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the adapter's entry at that position. Tests pair it with getChildAt(row), which lines
     * up only while the list shows from its first row.
     */
    private AudioItem item(int row) {
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(row);
    }

    /** The first row whose entry is of one of the types. */
    private int row(AudioItem.TrackType... types) {
        // Throws instead of returning -1, so a station lacking that kind of entry fails with its
        // name.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (Arrays.asList(types).contains(item(i).type)) {
                return i;
            }
        }
        throw new AssertionError(station + " has no " + Arrays.toString(types) + " entry");
    }

    private String[] array(String name) {
        // The name is appended to the station: for example, "_track_types" gives
        // Radio243924_track_types.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(station + name, "array", screen.getPackageName()));
    }

    /** How a share names an entry: its title, and its address if that is a public link. */
    private static String named(AudioItem item) {
        return item.hasShareableUri() ? item.title + " " + item.uri : item.title;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // The never-true condition just lets the host run for 300 ms so the click's effects reach
        // the service and the views.
        host.runUntil(() -> false, 300);
    }

    /** The shuffle and repeat indicators are ids that the screen's onClick tells apart, with no view of their own. */
    private void click(int id) {
        // onClick only looks at the id, so a bare view carrying it is enough; the screen must
        // implement View.OnClickListener.
        View indicator = new View(screen);
        indicator.setId(id);
        ((View.OnClickListener) screen).onClick(indicator);
    }

    /** Long-presses a row and picks the item with this text from its context menu. */
    private void chooseFromRowMenu(int row, int text) {
        // The long press opens the row's context menu as a dialog. Its ListView is found in that
        // dialog's view tree, and items are matched by their text.
        list().getChildAt(row).performLongClick();
        ListView menu = Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(text))) {
                // Clicks through the ListView so the menu's item listener runs, using the visible
                // child at that position.
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(text));
    }

    /** Opens a row's track info: the wait dialog 3 is gone and dialog 2, reused, is shown last. */
    private Dialog trackInfo(int row) {
        chooseFromRowMenu(row, R.string.audio_context_menu_track_info);
        // Waiting until no ProgressDialog shows and the newest dialog is a showing AlertDialog
        // skips both the wait dialog and any earlier info dialog still listed.
        host.runUntil(() -> !waiting() && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** Whether a wait dialog (a ProgressDialog) is showing. */
    private static boolean waiting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as empty, so tests can expect "" for parts a track does not have.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each share is read once and in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchShowsTheStationEntriesAndPlaysTheFirst() {
        assertTrue(audio().isPlaying());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        assertTrue(list().getChildCount() >= 2);
        // Visible children match adapter entries from position 0, and each shows that entry's
        // title and description.
        for (int i = 0; i < list().getChildCount(); i++) {
            View child = list().getChildAt(i);
            assertEquals(item(i).title, ((TextView) child.findViewById(R.id.row_title)).getText().toString());
            assertEquals(item(i).description, ((TextView) child.findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals(screen.getString(screen.getResources().getIdentifier(station + "_activity_title", "string", screen.getPackageName())),
                screen.getTitle().toString());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatRow() throws Exception {
        // Tears down the default launch and starts again with extras.
        stop();
        launch(new Intent().putExtra("AutoPlayTrack", 2));

        assertTrue(host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 2, 5000));
        assertTrue(item(2).matches(audio().getCurrentItem()));
    }

    @Test
    public void reopeningTheScreenKeepsThePlayingTrack() throws Exception {
        int row = row(AudioItem.TrackType.LIVE_STREAM);
        list().getChildAt(row).performClick();
        // Playback must be at least 1000 ms in before the screen goes, so the check after
        // reopening can tell a kept position from a restart.
        host.runUntil(() -> audio().getPlaylist().getCurrentIndex() == row && audio().getPosition() >= 1000, 10000);
        controller.pause().stop().destroy();

        open(screen.getIntent());
        host.runUntil(() -> false, 500);

        assertEquals(row, audio().getPlaylist().getCurrentIndex());
        assertTrue(audio().isPlaying() && audio().getPosition() >= 1000);
    }

    @Test
    public void indicatorsCycleTheModesAndANewScreenKeepsShuffle() throws Exception {
        // Three taps go once round the repeat cycle, so the list starts at OFF. Two shuffle taps
        // return to SEQUENTIAL, and a third turns SHUFFLE on.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio().getPlaylist().repeatMode);
        }
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);

        // A full relaunch with a new host, service and server still finds shuffle on, so the mode
        // outlives those objects.
        stop();
        launch(new Intent());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
    }

    @Test
    public void tapPlaysAndTheControlsFollowTheService() {
        list().getChildAt(1).performClick();
        // Waits until row 1's entry is the one playing, not just until something plays.
        host.runUntil(() -> audio().isPlaying() && item(1).matches(audio().getCurrentItem()), 10000);

        assertEquals(item(1).title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) list().getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        host.runUntil(() -> !text(R.id.time_current).equals("0:00"), 5000);
        // Once the elapsed time leaves 0:00, it must read between 0:01 and 0:09.
        assertTrue(text(R.id.time_current).matches("0:0[1-9]"));
    }

    @Test
    public void pauseThenStop() {
        tap(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.stop);
        assertTrue(audio().isStopped());
        // Stopping, unlike pausing, resets the elapsed time to 0:00 while still offering play.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsTheServerStatus() {
        // The stub server reports this song title for the mount named radio, and the expected
        // dialog text includes it.
        server.setSongTitle("radio", "Night, and day");
        int row = row(AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = trackInfo(row);

        String nl = System.getProperty("line.separator");
        // The expected title text is the entry title, two line separators, then the server's song
        // title.
        assertEquals(item(row).title + nl + nl + "Night, and day", dialogText(dialog, R.id.title_text));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS)));
        assertEquals("", dialogText(dialog, R.id.artist_text));
        assertEquals(item(row).description, dialogText(dialog, R.id.description_text));
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        int row = row(AudioItem.TrackType.FILE, AudioItem.TrackType.ASSET);

        Dialog dialog = trackInfo(row);

        // The expected tags are the same for every station except the album, which carries the
        // station name; a file or asset shows no stream status.
        assertEquals(item(row).title, dialogText(dialog, R.id.title_text));
        assertEquals("The Radio Crew", dialogText(dialog, R.id.artist_text));
        assertEquals(station + " Recordings", dialogText(dialog, R.id.album_text));
        assertEquals("2026", dialogText(dialog, R.id.year_text));
        assertEquals("", dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnotherRowShowsThatRow() {
        server.setSongTitle("radio", "Night, and day");
        int row = row(AudioItem.TrackType.LIVE_STREAM);
        // Opens a file row's info first, so the stream row's dialog must replace its fields rather
        // than keep the file's artist.
        trackInfo(row(AudioItem.TrackType.FILE, AudioItem.TrackType.ASSET));

        Dialog dialog = trackInfo(row);

        String nl = System.getProperty("line.separator");
        assertEquals(item(row).title + nl + nl + "Night, and day", dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.artist_text));
        // No wait dialog may be left showing after the second lookup.
        assertFalse(waiting());
    }

    @Test
    public void shareSendsTheRowAndThePlayingTrack() {
        chooseFromRowMenu(1, R.string.audio_context_menu_share);
        // A row share formats listening_to with the entry's title, adding its address only when
        // hasShareableUri is true.
        assertEquals(screen.getString(R.string.listening_to, named(item(1))), sharedText());

        // The options-menu share names the playing entry, which is entry 0 since launch.
        shadowOf(screen).clickMenuItem(R.id.share);
        String playing = screen.getString(R.string.listening_to, item(0).title);
        assertEquals(item(0).hasShareableUri() ? playing + " " + item(0).uri : playing, sharedText());
    }

    @Test
    public void repeatAndShuffleItemsSetTheModesOfTheListAndTheService() {
        // Captured before the clicks: the menu items must change this same Playlist object that
        // the service holds.
        Playlist playing = audio().getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
    }

    @Test
    public void menuStopStops() {
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> audio().isStopped(), 5000);

        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsAnExpandableListAgain() {
        // Index of the first playlist entry. A value of -1 means the station cannot expand, and
        // then its options menu must have no refresh item.
        int entry = Arrays.asList(array("_track_types")).indexOf("playlist");
        if (entry < 0) {
            assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // Takes the first stream named after streams=: for example, a file ending
        // ?streams=jazz,blues gives jazz.
        String mount = array("_track_files")[entry].replaceAll(".*streams=([^,&]*).*", "$1");
        server.setSongTitle(mount, "Tonight on " + mount);
        Playlist before = audio().getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh must install a new Playlist object in the service, so waiting on identity shows
        // the refresh has finished.
        host.runUntil(() -> audio().getPlaylist() != before, 10000);

        assertNotSame(before, audio().getPlaylist());
        assertTrue(audio().getPlaylist().indexOfUri(server.url("/stream/" + mount)) >= 0);
        // The refreshed row for that stream takes its title from the song title set on the server
        // above.
        assertEquals("Tonight on " + mount, item(audio().getPlaylist().indexOfUri(server.url("/stream/" + mount))).title);
    }

    @Test
    public void refreshKeepsThePlayingRowAndTheLastRowsEndStops() {
        if (shadowOf(screen).getOptionsMenu().findItem(R.id.refresh) == null) {
            return;
        }
        int last = list().getAdapter().getItemCount() - 1;
        list().getChildAt(last).performClick();
        host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == last, 10000);
        Playlist before = audio().getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> audio().getPlaylist() != before, 10000);

        assertEquals(last, audio().getPlaylist().getCurrentIndex());
        assertEquals("Playing", ((TextView) list().getChildAt(last).findViewById(R.id.row_state)).getText().toString());
        // Playback is then expected to stop by itself once the last entry ends, within 10 seconds.
        assertTrue(host.runUntil(() -> audio().isStopped(), 10000));
    }

    @Test
    public void failedStreamLookupShowsTheEntryAndIsNotAskedForAgain() throws Exception {
        int row = row(AudioItem.TrackType.LIVE_STREAM);
        // With the server down, the stream lookup fails; the dialog still shows the entry's title
        // and no status.
        server.stop();

        Dialog dialog = trackInfo(row);
        assertEquals(item(row).title, dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.shoutcast_text));

        // Radio243924 and Radio244203 do not remember a failed lookup.
        if (!Arrays.asList("Radio243924", "Radio244203").contains(station)) {
            dialog.dismiss();
            // Reassigned so that @After stops this new server. With the server back, the info must
            // still show no status, because the failure was kept.
            server = RadioServer.start();
            assertEquals("", dialogText(trackInfo(row), R.id.shoutcast_text));
        }
    }

    @Test
    public void rotationDuringAnAssetLookupShowsItsInfo() {
        if (!Arrays.asList(array("_track_types")).contains("asset")) {
            return;
        }
        int row = row(AudioItem.TrackType.ASSET);
        // Only picks the menu item, without waiting, so the recreate lands while the asset lookup
        // may still be running.
        chooseFromRowMenu(row, R.string.audio_context_menu_track_info);

        // recreate saves and restores the screen, so the controller now holds a new activity and
        // screen must be reread.
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> !waiting() && ShadowDialog.getLatestDialog().isShowing(), 10000);

        assertEquals(item(row).title, dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void rotationKeepsTheOpenTrackInfo() {
        int row = row(AudioItem.TrackType.FILE, AudioItem.TrackType.ASSET);
        trackInfo(row);

        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> false, 500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        // The kept dialog must belong to the new activity, not the destroyed one, and still show
        // the file's title and artist.
        assertSame(screen, dialog.getOwnerActivity());
        assertEquals(item(row).title, dialogText(dialog, R.id.title_text));
        assertEquals("The Radio Crew", dialogText(dialog, R.id.artist_text));
    }
}
