/*
 * Works through queued download intents one at a time on the IntentService worker. For each one it
 * skips a cancelled uri, sends the request, and rejects a non-200 reply or a listed content type.
 * It then copies the body to TO_PATH and broadcasts DOWNLOADING, PROGRESS and finally DOWNLOADED,
 * CANCELLED or ERROR. Cancellation uses the synchronized set shared by both threads:
 * onStartCommand adds the uri, the copy loop polls it, and the queued CANCEL removes it.
 */
package com.jalbetix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and reports
 * each step as a local broadcast. A partly written file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.jalbetix.FileDownloader.action.CANCEL";

    /** Uris cancelled on the main thread; the worker checks them while it reads. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here so it reaches the download that is running. The queued copy clears the
        // mark once the downloads queued before it have run.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.jalbetix.extra.FROM_URI"));
        }
        // Every intent, CANCEL included, still goes to the queue, so the worker later handles its
        // own copy.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.jalbetix.extra.FROM_URI");
        // By the time the queued CANCEL runs, any download of this uri queued ahead of it has
        // finished or stopped, so the mark can go.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // A request that was still waiting when CANCEL arrived reaches this point while the mark
        // is set, and is reported CANCELLED without opening a connection.
        if (cancelled.contains(fromUri)) {
            send(result("CANCELLED", intent));
            return;
        }
        String toPath = intent.getStringExtra("com.jalbetix.extra.TO_PATH");
        File file = new File(toPath);
        send(result("DOWNLOADING", intent).putExtra("com.jalbetix.extra.TO_PATH", toPath));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.jalbetix.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any reply other than 200, 206 included, becomes
            // an ERROR such as "HTTP 404" before the target file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code);
                return;
            }
            // A page served in place of the file is refused by its type, e.g. text/html.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalbetix.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped and the rest is lower-cased, so "Text/HTML;
                // charset=UTF-8" is checked as "text/html". List entries must be lower case to
                // match.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime)) {
                    sendError(intent, "Unacceptable content type " + mime);
                    return;
                }
            }

            // getContentLength gives -1 when the length is unknown or too big for an int, and that
            // becomes 0 here, so receivers must accept a total of 0.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel mark is checked before each read, and the loop also ends when read
                // returns -1 at the end of the stream.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk is always reported. After a
                    // report at 1000 ms, a chunk at 1300 ms sends nothing and one at 1500 ms is
                    // sent.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        send(result("PROGRESS", intent).putExtra("com.jalbetix.extra.TO_PATH", toPath)
                                .putExtra("com.jalbetix.extra.PROGRESS_BYTES", done)
                                .putExtra("com.jalbetix.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked once more after the streams have closed, so a mark set during the copy, even
            // after its last chunk, discards the written file.
            if (cancelled.contains(fromUri)) {
                file.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // The autoplay flag and PendingIntent are not used here; they are only copied into the
            // DOWNLOADED broadcast.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalbetix.extra.AUTOPLAY_INTENT");
            send(result("DOWNLOADED", intent).putExtra("com.jalbetix.extra.TO_PATH", toPath)
                    .putExtra("com.jalbetix.extra.AUTOPLAY", intent.getBooleanExtra("com.jalbetix.extra.AUTOPLAY", false))
                    .putExtra("com.jalbetix.extra.AUTOPLAY_INTENT", autoplayIntent));
        } catch (IOException e) {
            // An IOException from any step, the response code or the copy, deletes whatever is at
            // toPath and reports the exception text as ERROR.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast that names the uri and echoes the cache file the request was tagged with. */
    private Intent result(String name, Intent request) {
        // Receivers tell the steps apart by action, for example
        // com.jalbetix.FileDownloader.broadcast.PROGRESS, and match the request by the two copied
        // extras.
        Intent intent = new Intent("com.jalbetix.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalbetix.extra.FROM_URI", request.getStringExtra("com.jalbetix.extra.FROM_URI"));
        intent.putExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.jalbetix.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra("com.jalbetix.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
