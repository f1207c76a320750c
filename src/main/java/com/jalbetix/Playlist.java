/*
 * Holds an ordered list of AudioItem entries with a cursor that next and previous move under the
 * shuffle and repeat modes. PlaylistExpander builds a list straight from resource arrays and
 * records each id's asset folder in the static folders map. Builder later fetches playlist-file
 * entries over HTTP, replaces them with live-stream entries and looks that folder up by id.
 * PlaylistLoader saves a list to a private JSON file and reads it back. Builder and PlaylistLoader
 * share LoaderState and the rule that once CANCELLED, a state never changes again.
 */
package com.jalbetix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A station's list of entries with a cursor. The screen and AudioService share one object, which
 * is not thread-safe. The id is the owning screen's class name; asset entries live under folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's step, which ignores ONE_TRACK; AUTOMATIC is the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The asset folder of each list id, as the seed builder gave it, so that it survives an
     * expansion, which only knows the id.
     */
    private static final Map<String, String> folders = new HashMap<>();

    /**
     * Compared by isSameAs and used as the key into folders. PlaylistExpander sets it to
     * ownerClassName, or to path when that is null.
     */
    public String id;
    public String folder;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String location;
    public Map<String, String> extras;
    public Map<String, String> metadata;
    /**
     * Of these fields only playlistVersionNumber is written to the file. PlaylistLoader.read fills
     * the save time from the file's saved stamp and the load time from the clock.
     */
    public int playlistVersionNumber;
    public long playlistSaveTimestamp;
    public long playlistLoadTimestamp;
    public boolean playlistIsOutOfDate;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The last state AudioService had while playing this list. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by the nested builders and by PlaylistLoader.read; the outer class has no method
     * to add or remove entries.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current entry, and it is also where next leaves the cursor at the end of the
     * list.
     */
    private int currentIndex = -1;
    /** The shuffled play order, made when shuffle first needs it. */
    private List<Integer> order;

    public static void prepare() {
    }

    /**
     * True if an entry of the arrays is a playlist file that the manager's EXPAND must fetch.
     */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        // Pairs the two arrays up to the shorter length. An entry counts only when its type string
        // parses to PLAYLIST and its file string is non-empty.
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Out-of-range indexes, -1 included, give null instead of throwing, which getCurrentItem and
     * getItemUri rely on.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an index outside the list makes getCurrentItem return null and
     * isCurrentIndex return false.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop before it starts, giving -1, and entries with a null uri never
        // match.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: the same id, whatever its version or entries.
     */
    public boolean isSameAs(Playlist other) {
        // Lists with null ids are never the same, not even a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same entries in the same order and the same current index.
     */
    public boolean matches(Object other) {
        // The cheap checks (type, id, size, cursor) run first, so entries are compared one by one
        // only for lists of equal length. A null argument fails the instanceof test.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the cursor on. Past the last entry it wraps under ALL_TRACKS and is -1 (the end)
     * otherwise; the end of a track under ONE_TRACK keeps it where it is.
     */
    public void next(AdvanceReason reason) {
        // Only an AUTOMATIC advance under ONE_TRACK with a valid cursor holds still. A MANUAL
        // step, or a cursor of -1, falls through to a normal advance.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> sequence = sequence();
        // indexOf gives -1 when the cursor is -1, so the position becomes 0 and play starts at the
        // head of the sequence. Example: with 3 entries in order and the cursor at 2, the position
        // is 3, past the end.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // With that position 3, OFF or ONE_TRACK set the cursor to -1 and ALL_TRACKS wraps to
            // position 0. An empty list ends at -1 even under ALL_TRACKS.
            if (repeatMode != RepeatMode.ALL_TRACKS || sequence.isEmpty()) {
                currentIndex = -1;
                return;
            }
            // Under shuffle a wrap discards the old order, so sequence() draws a fresh one for the
            // next pass.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                order = null;
                sequence = sequence();
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
    }

    /**
     * Moves the cursor back. Before the first entry it wraps under ALL_TRACKS and stays on the
     * first one otherwise.
     */
    public void previous() {
        // Unlike next, it ignores ONE_TRACK and never discards the shuffle order. An empty list
        // leaves the cursor unchanged.
        List<Integer> sequence = sequence();
        if (sequence.isEmpty()) {
            return;
        }
        // From a cursor of -1 this is -2, so it is treated like stepping back from the first
        // entry. Example: sequence [0,1,2] with the cursor at 0 gives -1, then 2 under ALL_TRACKS
        // or 0 otherwise.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
    }

    /**
     * Returns the play order as entry indexes. That is 0 to size-1 in order, or under shuffle the
     * cached order, rebuilt when it is missing or its size no longer matches the entries.
     */
    private List<Integer> sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size()) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence;
        }
        Collections.shuffle(sequence);
        // The current entry leads the new order, so the others all follow it once.
        if (sequence.remove((Integer) currentIndex)) {
            sequence.add(0, currentIndex);
        }
        order = sequence;
        return order;
    }

    /**
     * The files array sets the count. A shorter titles or descriptions array gives "" for the
     * rest, and a shorter types array passes null to TrackType.fromString. Example: 3 files with 2
     * titles give the third entry the title "".
     */
    private static List<AudioItem> readArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromString(i < types.length ? types[i] : null)));
        }
        return list;
    }

    /**
     * Builds a screen's list from its four resource arrays, at once, on the caller's thread. With
     * no tracks it builds the header-only template that goes to the manager's EXPAND.
     */
    public static class PlaylistExpander {
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context c) {
        }

        /**
         * Appends to any tracks already read, so two calls give one list with both sets in turn.
         */
        public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            tracks.addAll(readArrays(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
            return this;
        }

        /**
         * Each build records path under the list's id in folders, replacing what an earlier build
         * stored, so a Builder with the same id can find it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName != null ? ownerClassName : path;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            synchronized (folders) {
                folders.put(playlist.id, path);
            }
            return playlist;
        }
    }

    /**
     * Expands a list on a worker thread: each playlist-file entry (.pls or .m3u) is fetched over
     * HTTP and replaced by the streams it names. It may be cancelled from another thread.
     */
    public static class Builder {
        public String name;
        public String title;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String location;
        public Map<String, String> extras;
        public Map<String, String> metadata;
        public int playlistVersionNumber;
        public long playlistSaveTimestamp;
        public long playlistLoadTimestamp;
        public boolean playlistIsOutOfDate;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Both volatile fields are used by cancel from another thread. state lets addTracks and
         * fetch see the cancel, and connection lets cancel close the request in progress.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps entry order: ordinary entries are copied, and each PLAYLIST entry is replaced in
         * place by the streams fetch finds. One failed fetch stops the whole list as FAILED, so
         * build then returns null. A cancel stops it at the next entry.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            for (AudioItem entry : readArrays(files, titles, descriptions, trackTypes)) {
                if (isCancelled()) {
                    return this;
                }
                if (entry.type != AudioItem.TrackType.PLAYLIST) {
                    tracks.add(entry);
                    continue;
                }
                try {
                    tracks.addAll(fetch(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(PlaylistLoader.LoaderState.FAILED);
                    return this;
                }
            }
            // Has no effect after a cancel, because setState never leaves CANCELLED.
            setState(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /**
         * Reads PLS and M3U in one pass, line by line, adding a stream entry for each File line
         * and each bare uri line.
         */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            List<AudioItem> streams = new ArrayList<>();
            Map<Integer, String> plsTitles = new HashMap<>();
            String extinf = null;
            // Kept in the field so that cancel can disconnect it while a read is blocked. If the
            // read then fails, the IOException reaches addTracks, whose setState keeps CANCELLED.
            connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            // A connect or read taking over 15 s throws an IOException, which addTracks turns into
            // FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // getInputStream already throws for 4xx and 5xx replies. This check turns any
                // other non-200 reply into an IOException naming the code and the uri.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                for (String line; (line = in.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // PLS: "File" is matched case-insensitively and the '=' must come after those
                    // four letters. So "File1=x" adds a stream for x, while "File=x" is skipped.
                    if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                        streams.add(stream(entry, line.substring(eq + 1).trim(), null));
                        plsTitles.put(streams.size() - 1, null);
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 5 && !streams.isEmpty()) {
                        // A Title line names the most recently added stream, whatever its number,
                        // and is ignored before the first File line.
                        streams.get(streams.size() - 1).title = line.substring(eq + 1).trim();
                    } else if (line.startsWith("#EXTINF:")) {
                        // M3U: "#EXTINF:-1,Jazz" keeps "Jazz" for the next uri line; a line with
                        // no comma clears the pending title.
                        extinf = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && eq < 0) {
                        // Any other non-empty line that is not a comment, not a section header
                        // such as [playlist] and has no '=' is taken as a uri, and it uses up the
                        // pending EXTINF title.
                        streams.add(stream(entry, line, extinf));
                        extinf = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /**
         * A missing or empty title falls back to the playlist entry's title, and the description
         * is copied from that entry.
         */
        private static AudioItem stream(AudioItem entry, String uri, String title) {
            return new AudioItem(uri, title == null || title.isEmpty() ? entry.title : title,
                    entry.description, AudioItem.TrackType.LIVE_STREAM);
        }

        /**
         * The expanded list, or null if the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Only a FINISHED expansion builds. The shuffle and repeat modes are not copied, so
            // the new list starts SEQUENTIAL and OFF. Its folder comes from folders under the same
            // id, or null if none was recorded.
            if (state != PlaylistLoader.LoaderState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            synchronized (folders) {
                playlist.folder = folders.get(id);
            }
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.location = location;
            playlist.extras = extras;
            playlist.metadata = metadata;
            playlist.playlistVersionNumber = playlistVersionNumber;
            playlist.playlistSaveTimestamp = playlistSaveTimestamp;
            playlist.playlistLoadTimestamp = playlistLoadTimestamp;
            playlist.playlistIsOutOfDate = playlistIsOutOfDate;
            playlist.items.addAll(tracks);
            return playlist;
        }

        /**
         * CANCELLED is final: no later state replaces it, so a worker that finishes after cancel
         * cannot make the result look finished.
         */
        private void setState(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Reads the volatile field once into a local, so the null check and the disconnect act
            // on the same connection even if fetch replaces it meanwhile.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.LoaderState.FINISHED;
        }
    }

    /**
     * Writes a list to a JSON file in the app's storage with its save time, and reads it back.
     * Another thread cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public so that another thread can set CANCELLED, and volatile so that the reading or
         * writing thread sees it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the list that open read was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Null when the object is made with the no-argument constructor, which is for open and
         * read; write reads its fields.
         */
        private final Playlist toSave;
        /**
         * Set by open and used by read, so read needs an open that reached FINISHED first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        public void open(Context c, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel ends the copy and the shorter text is still parsed, but setState keeps
                // CANCELLED whatever that gives. A missing file throws from openFileInput.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // The saved stamp is required, so a file without it ends here as FAILED.
                timestamp = json.getLong("saved");
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            }
        }

        /**
         * Text fields are optional and come back null when absent. shuffleMode, repeatMode,
         * currentIndex, tracks and each track's uri and type are required, and a missing key or an
         * enum name valueOf does not know is rethrown as an IOException.
         */
        public Playlist read(Context c) throws IOException {
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.location = json.optString("location", null);
                p.extras = readMap(json.optJSONObject("extras"));
                p.metadata = readMap(json.optJSONObject("metadata"));
                p.playlistVersionNumber = json.optInt("playlistVersionNumber");
                p.playlistSaveTimestamp = timestamp;
                p.playlistLoadTimestamp = System.currentTimeMillis();
                // Names must match the constants exactly, for example "SHUFFLE", as write stores
                // them.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        public void write(Context c, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONObject out = new JSONObject();
                // The file always records the time of this write, not the list's own
                // playlistSaveTimestamp.
                out.put("saved", System.currentTimeMillis());
                out.put("id", toSave.id);
                // org.json's put with a null value leaves the key out, so null fields are absent
                // from the file and read's fallbacks restore them as null.
                out.put("folder", toSave.folder);
                out.put("name", toSave.name);
                out.put("title", toSave.title);
                out.put("description", toSave.description);
                out.put("author", toSave.author);
                out.put("category", toSave.category);
                out.put("imageUrl", toSave.imageUrl);
                out.put("location", toSave.location);
                out.put("extras", toSave.extras == null ? null : new JSONObject(toSave.extras));
                out.put("metadata", toSave.metadata == null ? null : new JSONObject(toSave.metadata));
                out.put("playlistVersionNumber", toSave.playlistVersionNumber);
                out.put("shuffleMode", toSave.shuffleMode.name());
                out.put("repeatMode", toSave.repeatMode.name());
                out.put("currentIndex", toSave.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : toSave.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the
                // app.
                try (OutputStream os = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    os.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                // A JSON failure is marked FAILED and rethrown as an IOException, as read does.
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write the playlist", e);
            }
        }

        /**
         * Every value is read with optString, so numbers or nested objects come back as their
         * text. A missing object gives null, matching write, which leaves null maps out.
         */
        private static Map<String, String> readMap(JSONObject o) {
            if (o == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, o.optString(key));
            }
            return map;
        }

        /**
         * Same rule as Builder.setState: nothing replaces CANCELLED.
         */
        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == LoaderState.FINISHED;
        }
    }
}
