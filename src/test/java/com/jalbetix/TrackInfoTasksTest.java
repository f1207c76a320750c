/*
 * Robolectric tests of the track info tasks against a local stub server started fresh for each
 * test. Each task is executed, then run polls until it is finished while idling the main looper,
 * where results are delivered. All listeners write into one list through record, which marks
 * entries that arrive off the main thread, so comparing the whole list checks both content and the
 * thread in one assertion. Tags for files come from ShadowMediaMetadataRetriever, registered under
 * the exact data source the task will open, and failures are injected the same way.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Used as a key for shadow tags and exceptions as well as the address to load, so the tasks
     * must hand this string to the retriever unchanged for the registered data to be found.
     */
    private static final String FILE_URL = "http://localhost:8765/files/evening.wav?seconds=3";

    private RadioServer server;
    // What the listeners got, in order, each entry marked if it ran off the main thread.
    private final List<Object> got = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to start; the tests build stream addresses with server.url rather than
        // a fixed port.
        server = RadioServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void record(Object o) {
        // A result delivered on any other thread is stored as a prefixed string, so equality
        // checks against the bare values fail for it.
        got.add(Looper.myLooper() == Looper.getMainLooper() ? o : "off main thread: " + o);
    }

    private final TrackInfoListener streamListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(StreamMetadata info) {
            record(info);
        }

        @Override
        public void onError(Exception e) {
            record(e);
        }

        @Override
        public void onCancelled() {
            record("cancelled");
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackDetails(TrackDetails details) {
            // A null result is recorded as "no details"; otherwise artist, album and year are
            // joined with "|".
            record(details == null ? "no details" : details.artist + "|" + details.album + "|" + details.year);
        }
    };

    // Waits up to 20 s for the task's end on the main looper, where it reports.
    private static void run(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 2000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Repeated after the loop so that a task still running after the timeout gives a clear
        // failure instead of missing results.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static void addTags(DataSource source) {
        // The same four tags are reused by several tests so expected strings can be written out
        // literally.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void statusLineIsReadFieldByFieldWithCommasInTheSongTitle() throws Exception {
        // The page names the song of the last stream played, "radio" before any.
        server.setSongTitle("radio", "Miles Davis, Quintet - So What, take 2");
        UrlInfoTask task = new UrlInfoTask(streamListener);
        task.execute(server.url("/stream/radio"));
        run(task);

        assertEquals(1, got.size());
        StreamMetadata m = (StreamMetadata) got.get(0);
        // Every count and the bitrate come from the stub's status line; the song title is the last
        // field, so its commas must survive as part of it rather than split it.
        assertEquals(0, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(0, m.peakListeners);
        assertEquals(RadioServer.MAX_LISTENERS, m.maxListeners);
        assertEquals(0, m.uniqueListeners);
        assertEquals(RadioServer.BITRATE, m.bitrate);
        assertEquals("Miles Davis, Quintet - So What, take 2", m.getSongTitle());
    }

    @Test
    public void serverErrorAndGarbledLineTakeTheFailurePath() throws Exception {
        UrlInfoTask failing = new UrlInfoTask(streamListener);
        failing.execute(server.url("/stream/jazz?fail=1"));
        run(failing);
        assertEquals(1, got.size());
        // The failing request reaches onError, so exactly one exception is recorded and no
        // metadata.
        assertTrue(got.get(0) instanceof Exception);

        // A listener without onError gets null.
        List<StreamMetadata> results = new ArrayList<>();
        // A method reference only fits a functional interface, so TrackInfoListener has a single
        // abstract method here and its other callbacks have defaults.
        UrlInfoTask garbled = new UrlInfoTask(results::add);
        garbled.execute(server.url("/stream/jazz?garble=1"));
        run(garbled);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void assetAndRemoteFileDeliverTheirTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes are never parsed; the shadow answers from tags registered for this
            // descriptor, offset and length.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Built from the same descriptor, offset 0 and full length that the asset descriptor
        // carries, matching the source the task opens.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()));
        // As Radio243924 listens: title, album, artist, year.
        AssetInfoTask asset = new AssetInfoTask(new MediaMetadataListener() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                record(title + "|" + album + "|" + artist + "|" + year);
            }
        });
        asset.execute(afd);
        run(asset);
        // The task must close the descriptor once it has read the tags.
        assertFalse("descriptor left open", afd.getFileDescriptor().valid());

        addTags(DataSource.toDataSource(FILE_URL, new HashMap<String, String>()));
        HttpTrackInfoLoader remote = new HttpTrackInfoLoader(tagCallback);
        remote.execute(FILE_URL);
        run(remote);

        // Two entries in this order show both tasks delivered once, on the main thread, with each
        // listener's own field order.
        assertEquals(List.of("Evening|Dusk|Quartet|1999", "Quartet|Dusk|1999"), got);
    }

    @Test
    public void unreadableFileGivesNoTags() throws Exception {
        // Makes the retriever throw for this source, so the loader takes its failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL, new HashMap<String, String>()),
                new IllegalArgumentException("cannot read"));
        HttpTrackInfoLoader toCallback = new HttpTrackInfoLoader(tagCallback);
        toCallback.execute(FILE_URL);
        run(toCallback);

        // Radio243925's listener takes all five tags; by default a failure hands it nulls.
        HttpTrackInfoLoader toListener = new HttpTrackInfoLoader(new MediaMetadataListener() {
            @Override
            public void onResult(String title, String artist, String album, String year, String duration) {
                record(title + "|" + artist + "|" + album + "|" + year + "|" + duration);
            }
        });
        toListener.execute(FILE_URL);
        run(toListener);

        // The callback receives null details and the five-field listener receives five nulls, each
        // recorded once on the main thread.
        assertEquals(List.of("no details", "null|null|null|null|null"), got);
    }

    @Test
    public void cancelledTasksDeliverNothing() throws Exception {
        UrlInfoTask stream = new UrlInfoTask(streamListener);
        stream.execute(server.url("/stream/jazz"));
        // Cancelled right after execute; both tasks are still waited on below because a cancelled
        // task also ends in the finished status.
        stream.cancel(true);
        // Tags are registered so that a file task that was not cancelled would have recorded
        // details, making their absence meaningful.
        addTags(DataSource.toDataSource(FILE_URL, new HashMap<String, String>()));
        HttpTrackInfoLoader file = new HttpTrackInfoLoader(tagCallback);
        file.execute(FILE_URL);
        file.cancel(true);
        run(stream);
        run(file);

        // Only the stream listener has an onCancelled, so the single "cancelled" entry shows both
        // tasks skipped their results.
        assertEquals(List.of("cancelled"), got);
    }
}
