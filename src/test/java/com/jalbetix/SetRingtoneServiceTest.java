/*
 * Robolectric tests that start SetRingtoneService with an audio item, a folder name and a ringtone
 * type, then read back the single local broadcast it answers with. A receiver registered before
 * each test and removed after it collects every answer into a shared list, and setSound waits on
 * that list while draining the main looper. Each test then checks the resulting default sound for
 * its type: the bytes behind its content URI and the flags and path of its media row, or that no
 * default was set when the copy fails.
 */
package com.jalbetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; setSound expects exactly one entry and returns the
     * first, so a test that started two commands would fail its size check.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.jalbetix.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.jalbetix.SetRingtoneService.ERROR");
        // An intent matches a filter only if every category it carries is listed there, so adding
        // DEFAULT lets answers that carry that category through while answers without categories
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Starts the service as the screens do and waits for its answer. */
    private Intent setSound(AudioItem item, int type) throws InterruptedException {
        // The three extras are the same keys the service reads; the folder name is passed as it
        // stands.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jalbetix.SetRingtoneService.AUDIO_FOLDER", "Radio243925");
        intent.putExtra("com.jalbetix.SetRingtoneService.RINGTONE_TYPE", type);
        // Flags 0 and start id 1; the answer may be sent from another thread, which is why the
        // loop below polls instead of asserting at once.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so that a
        // broadcast posted to it reaches the receiver; the loop ends early once anything is heard.
        for (int i = 0; i < 200 && heard.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    @Test
    public void aFileItemIsCopiedRegisteredAndMadeTheDefaultSound() throws Exception {
        File cached = new File(context.getCacheDir(), "bell.wav");
        // The expected bytes are kept so the copy behind the new default URI can be compared with
        // them byte for byte.
        byte[] audio = RadioServer.wav("bell", 1);
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(audio);
        }

        Intent answer = setSound(new AudioItem(cached.getAbsolutePath(), "Bell", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.jalbetix.SetRingtoneService.RINGTONE_SET", answer.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, readAll(in));
        }
        // The row must carry the notification flag as 1 and a relative path of the notifications
        // directory followed by a slash, showing the copy was filed under that type.
        try (Cursor row = context.getContentResolver().query(sound, new String[] {
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(1));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in chunks of up to 8192 bytes and stops when read returns 0 or -1, giving the
        // whole stream as one array.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aRemoteFileIsFetchedForTheAlarm() throws Exception {
        RadioServer server = RadioServer.start(0);
        try {
            // The assertion below relies on the server answering this path with the same bytes
            // RadioServer.wav builds for the name "gong" and length 1.
            Intent answer = setSound(new AudioItem(server.url("/files/gong.wav?seconds=1"), "Gong", "",
                    AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

            assertEquals("com.jalbetix.SetRingtoneService.RINGTONE_SET", answer.getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            try (InputStream in = context.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(RadioServer.wav("gong", 1), readAll(in));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void anItemThatCannotBeCopiedGivesError() throws Exception {
        // The path names no existing file, so the copy step cannot succeed and the service must
        // answer with the error action.
        Intent answer = setSound(new AudioItem("file:/no/such/bell.wav", "Bell", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM);

        assertEquals("com.jalbetix.SetRingtoneService.ERROR", answer.getAction());
        // The alarm default stays null because Robolectric gives each test fresh settings, so the
        // alarm set in the remote-file test cannot leak in here.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
