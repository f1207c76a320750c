/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type; copy() opens the source via open(), streams it with write() and returns a MediaStore uri
 * that becomes the default. An IOException or RuntimeException becomes an ERROR broadcast with its
 * text.
 */
package com.jalbetix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an entry the default ringtone, notification or alarm sound: it copies the entry's audio
 * (an asset under AUDIO_FOLDER, a file on the device or a remote file) to shared storage,
 * registers the copy in MediaStore and sets it as the default of RINGTONE_TYPE. It answers with
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix, so senders and receivers must use the
     * full strings, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.jalbetix.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // copy() runs first, so the default changes only once the copy is registered and has a
            // uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the entry into the shared folder of its sound type, under the last segment of its
     * uri, and registers the copy in MediaStore. Android 10 and later take the file through
     * MediaStore; before, it is written to the folder and its path registered.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification go to their own folders; any other type, including TYPE_RINGTONE,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the uri, e.g. "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension; an unknown extension gives a null
        // value.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // The source is opened before anything is written, so a missing source fails without
        // creating a MediaStore row or file.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means the insert was refused; throwing sends the ERROR broadcast.
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    write(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    write(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
        }
        return uri;
    }

    /**
     * Copies in 8192-byte chunks until read returns a count below 1; neither stream is closed
     * here, because the callers' try-with-resources blocks close them.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up as folder/uri, e.g. folder "ringtones" and uri "bell.mp3" open
            // "ringtones/bell.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        // A file: uri is reduced to its path; any other uri is tried as a plain path before
        // falling back to a download.
        File cached = new File(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        // Connecting and reading each give up after 15 seconds, raising an IOException that ends
        // in ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }
}
