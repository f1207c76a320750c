/*
 * Unit tests for the playlist model and its entries, run under Robolectric for resources, private
 * files and parcels. A shared helper builds a three-entry list from Radio243925's string arrays.
 * The tests then check how a list is built or expanded from served playlist files, written to and
 * read back from JSON, stepped through under each repeat and shuffle mode, compared with another
 * list, and parcelled.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a list from the four parallel Radio243925 arrays (files, titles, descriptions, types)
     * under the given owner name, with folder and repeat mode preset; the assertions below expect
     * three entries and no current entry.
     */
    private Playlist seed(String owner) {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Radio243925/folder";
        seed.ownerClassName = owner;
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return seed.fromResources(context, R.array.Radio243925_track_files, R.array.Radio243925_track_titles,
                R.array.Radio243925_track_descriptions, R.array.Radio243925_track_types).build();
    }

    @Test
    public void seedBuilderBuildsTheListFromTheStationArrays() {
        Playlist p = seed("com.jalbetix.Radio243925");

        assertEquals("com.jalbetix.Radio243925", p.id);
        assertEquals("Radio243925/folder", p.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(3, p.size());
        assertTrue(p.getItem(0).type.isLiveStream());
        assertTrue(p.getItem(1).isAsset());
        assertEquals("Station Chime", p.getItem(1).title);
        assertTrue(p.getItem(2).isDownloadable());
        // A new list has no current entry, so the cursor is -1, and an index past the end gives
        // null rather than throwing.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        // Expandability is decided from the type and file arrays alone: the test expects nothing
        // to expand for Radio243925's three entries and something for Radio244198's.
        assertFalse(Playlist.isExpandable(context, R.array.Radio243925_track_types, R.array.Radio243925_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio244198_track_types, R.array.Radio244198_track_files));
    }

    @Test
    public void expanderTurnsServedPlaylistFilesIntoTracksAndStopsWhenCancelled() throws Exception {
        RadioServer server = RadioServer.start(0);
        try {
            // The returned list is unused, yet the folder assertion further down expects the
            // Builder for id "station" to end up with the folder this seed set under that owner
            // name.
            seed("station");
            Playlist.Builder builder = new Playlist.Builder("station", "Station");
            builder.author = "Author";
            // Two inputs are playlist files that each name two streams, so three inputs become
            // five tracks: a and b, then the plain file, then c and d. The stream titles, such as
            // "A live", are not the input titles.
            Playlist p = builder.addTracks(
                    new String[] {server.url("/mix.pls?streams=a,b"), server.url("/files/x.wav"), server.url("/more.m3u?streams=c,d")},
                    new String[] {"Mix", "File", "More"},
                    new String[] {"d1", "d2", "d3"},
                    new String[] {"playlist", "file", "playlist"}).build();

            assertEquals(5, p.size());
            assertEquals(server.url("/stream/a"), p.getItem(0).uri);
            assertEquals("A live", p.getItem(0).title);
            assertTrue(p.getItem(1).type.isLiveStream());
            assertEquals(server.url("/files/x.wav"), p.getItem(2).uri);
            assertEquals(server.url("/stream/c"), p.getItem(3).uri);
            assertEquals("D live", p.getItem(4).title);
            assertEquals("station", p.id);
            assertEquals("Station", p.name);
            assertEquals("Author", p.author);
            assertEquals("Radio243925/folder", p.folder);

            // A builder cancelled before any work builds null and reports itself cancelled.
            Playlist.Builder cancelled = new Playlist.Builder("station", "Station");
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {server.url("/mix.pls")}, new String[] {"Mix"},
                    new String[] {""}, new String[] {"playlist"}).build());
            assertTrue(cancelled.isCancelled());

            // An address the server does not serve makes the whole build give null rather than a
            // partial list.
            Playlist.Builder failing = new Playlist.Builder("station", "Station");
            assertNull(failing.addTracks(new String[] {server.url("/missing")}, new String[] {"Gone"},
                    new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void jsonWriteAndReadGiveBackAnEqualList() throws Exception {
        Playlist p = seed("com.jalbetix.Radio243925");
        p.title = "Title";
        p.metadata = Map.of("genre", "rock");
        p.getItem(2).artist = "Artist";
        p.setCurrentIndex(1);
        // Taken before the write, so a stored timestamp at or after it shows the time was recorded
        // during the write or later.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(context, "p.json");

        // A fresh loader must open the file before read. Read then rebuilds the list, including
        // title, metadata, per-entry fields, cursor and repeat mode.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "p.json");
        Playlist back = loader.read(context);

        assertTrue(loader.timestamp >= before);
        assertTrue(back.matches(p));
        assertEquals("Radio243925/folder", back.folder);
        assertEquals("Title", back.title);
        assertEquals(Map.of("genre", "rock"), back.metadata);
        assertEquals("Artist", back.getItem(2).artist);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModesAtBothEnds() {
        Playlist p = seed("s");
        // Trace with three entries: under OFF, a manual next from -1 goes to 0, previous at 0
        // stays, and an automatic next from 2 ends at -1. ALL_TRACKS wraps 2 to 0 and back again.
        // ONE_TRACK holds 2 on an automatic advance, but a manual next still leaves the last entry
        // and ends at -1.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist p = seed("s");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Starting at 1, two automatic steps must reach 0 and 2 in some order, so shuffle visits
        // each index once. Previous returns to the second pick, and two more steps pass the third
        // pick and end at -1 while repeat is off.
        p.setCurrentIndex(1);
        Set<Integer> seen = new HashSet<>();
        seen.add(1);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        seen.add(p.getCurrentIndex());
        int second = p.getCurrentIndex();
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        seen.add(p.getCurrentIndex());
        assertEquals(Set.of(0, 1, 2), seen);
        p.previous();
        assertEquals(second, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        p.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.AUTOMATIC);
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
    }

    @Test
    public void sameListIsNotAMatchOnceItsEntriesOrItsCursorDiffer() {
        // isSameAs compares only which list it is, while matches also needs equal entries and an
        // equal cursor; two seeds of the same owner start out passing both.
        Playlist a = seed("com.jalbetix.Radio243925");
        Playlist b = seed("com.jalbetix.Radio243925");
        assertTrue(a.isSameAs(b));
        assertTrue(a.matches(b));

        b.setCurrentIndex(1);
        assertFalse(a.matches(b));
        a.setCurrentIndex(1);
        b.getItem(2).uri = "http://localhost/other.wav";
        assertTrue(a.isSameAs(b));
        assertFalse(a.matches(b));
        assertFalse(a.isSameAs(seed("com.jalbetix.Radio244207")));
        assertFalse(a.isSameAs(null));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertEquals(2, a.indexOfUri(a.getItem(2).uri));
    }

    @Test
    public void audioItemSurvivesAParcelRoundTrip() {
        AudioItem item = new AudioItem("http://localhost/a.wav", "A", "About A", AudioItem.TrackType.FILE);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so rewinding to 0 lets CREATOR read
        // from the start.
        parcel.setDataPosition(0);

        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(back.matches(item));
        assertEquals("A", back.title);
        assertEquals("About A", back.description);
        assertEquals("Album", back.album);
        assertNull(back.artist);
    }
}
