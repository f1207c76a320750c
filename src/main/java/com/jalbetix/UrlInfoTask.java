/*
 * Looks up what a SHOUTcast stream is playing, off the main thread. doInBackground turns the
 * stream URL into the server's status address, fetches that page with a browser user agent and a
 * 15 second limit on connecting and on reading, strips its markup and splits the one line into six
 * numbers and a title. onPostExecute then gives the listener the StreamMetadata, or the failure
 * recorded in error. Each task serves one listener, and every failure on the way, whether a bad
 * URL, a non-200 answer, a timeout or a field that is not a number, lands in the same catch.
 */
package com.jalbetix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast status page (/7.html) of a stream's server, executed with the stream URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, StreamMetadata> {

    // A SHOUTcast server sends the status page only to browsers; other clients get the stream.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";

    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is used.
            return parse(fetch(statusUrl(urls[0])));
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null here always comes from the catch below, so error holds its cause. With the
        // default onError the listener still sees onTrackInfo(null).
        if (metadata != null) {
            listener.onTrackInfo(metadata);
        } else {
            listener.onError(error);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this in place of onPostExecute once the task is cancelled, so a
        // cancelled lookup never reaches onTrackInfo or onError.
        listener.onCancelled();
    }

    // The same server's /7.html: http://host:8000/stream?sid=2 gives http://host:8000/7.html?sid=2.
    // The query is kept, as it picks the stream on a server with several.
    private static URL statusUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        String file = url.getQuery() != null ? "/7.html?" + url.getQuery() : "/7.html";
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops line endings, so a page split over several lines is joined with
                // nothing between them before parse sees it.
                for (String line; (line = in.readLine()) != null; ) {
                    body.append(line);
                }
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    // With the tags stripped the body is "current,status,peak,max,unique,bitrate,song title", and
    // the song title is the rest of the line, commas and all.
    private static StreamMetadata parse(String body) throws IOException {
        // For "<html><body>3,1,10,100,2,128,Band - Song, Live</body></html>" the tags go, the
        // limit of 7 keeps the title's comma, and fields[6] is "Band - Song, Live". The trim
        // removes only the spaces around the whole line.
        String line = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status line: " + line);
        }
        // parseInt throws on a blank or non-numeric field; doInBackground catches that like any
        // other failure.
        return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }
}
