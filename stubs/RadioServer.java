/*
 * Stands in for a station's radio server on the JDK's built-in HTTP server, with every GET routed
 * by path in handle. The listener counts, unique client addresses, last mount and set titles are
 * kept under the instance lock and feed the status page and the playlists. Streams and files are
 * sine tones whose pitch comes from the mount or file name, so wav(name, seconds) gives the same
 * bytes the server sends.
 */
package com.jalbetix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the stations' radio servers: it serves endless live WAV
 * streams (/stream/&lt;mount&gt;), a SHOUTcast v1 status page (/7.html),
 * .pls and .m3u playlists naming its streams, and downloadable WAV files
 * (/files/&lt;name&gt;.wav). It listens on localhost only; the port is a
 * setting, the system property {@code radio.port} (default 8765).
 */
public class RadioServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;

    private static final int RATE = 8000;       // samples (= bytes) per second
    private static final int CHUNK = 800;       // stream bytes per 100 ms

    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;
    private volatile boolean stopped;

    // state, guarded by "this"
    private final Map<String, String> titles = new HashMap<>();
    private final Set<String> unique = new HashSet<>();
    private final Set<HttpExchange> streams = new HashSet<>();
    private int current;
    private int peak;
    private String lastMount;

    public static int port() {
        return Integer.getInteger("radio.port", DEFAULT_PORT);
    }

    public static RadioServer start() throws IOException {
        return start(port());
    }

    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    private RadioServer(int wanted) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        synchronized (this) {
            for (HttpExchange ex : streams) {
                ex.close();
            }
            streams.clear();
        }
        pool.shutdownNow();
    }

    public synchronized void setSongTitle(String mount, String title) {
        titles.put(mount, title);
    }

    private synchronized String songTitle(String mount) {
        String t = titles.get(mount);
        if (t != null) return t;
        if (mount.isEmpty()) return " live";
        return Character.toUpperCase(mount.charAt(0)) + mount.substring(1) + " live";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.startsWith("/stream/") && name(path, "/stream/", "") != null) {
                stream(ex, name(path, "/stream/", ""));
            } else if (path.equals("/7.html")) {
                status(ex, q);
            } else if (name(path, "/", ".pls") != null) {
                playlist(ex, name(path, "/", ".pls"), q, true);
            } else if (name(path, "/", ".m3u") != null) {
                playlist(ex, name(path, "/", ".m3u"), q, false);
            } else if (name(path, "/files/", ".wav") != null) {
                file(ex, name(path, "/files/", ".wav"), q);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    // Endless live stream; counts as a listener while open.
    private void stream(HttpExchange ex, String mount) {
        String who = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            unique.add(who);
            lastMount = mount;
            streams.add(ex);
        }
        try {
            // The reply is a plain HTTP 200 with a WAV body. A real SHOUTcast server answers with
            // its own icy headers and an MP3 or AAC stream, and can interleave titles through
            // icy-metaint; this one sends neither.
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(header(0xFFFFFFFFL));
            out.flush();
            double freq = pitch(mount);
            long n = 0;
            byte[] chunk = new byte[CHUNK];
            while (!stopped) {
                for (int i = 0; i < CHUNK; i++) {
                    chunk[i] = sample(freq, n++);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or server stopped: end this stream
        } finally {
            synchronized (this) {
                current--;
                streams.remove(ex);
            }
        }
    }

    // SHOUTcast v1 status page.
    private void status(HttpExchange ex, Map<String, String> q) throws IOException {
        // The fail and garble switches exist only here, to force an error or an unparsable page; a
        // real SHOUTcast 7.html has no such parameters.
        if ("1".equals(q.get("fail"))) {
            send(ex, 500, "text/plain", "status failed on request");
            return;
        }
        if ("1".equals(q.get("garble"))) {
            send(ex, 200, "text/html", "<html><body>no status here</body></html>");
            return;
        }
        String line;
        synchronized (this) {
            String mount = q.get("mount");
            if (mount == null) mount = lastMount != null ? lastMount : "radio";
            // The stream-status field is always 1 here, and the maximum listeners and bitrate are
            // fixed constants. A real server reports its configured limits, and reports status 0
            // while no source is connected.
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size()
                    + "," + BITRATE + "," + songTitle(mount);
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    // .pls or extended .m3u naming this server's streams.
    private void playlist(HttpExchange ex, String name, Map<String, String> q, boolean pls)
            throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "localhost:" + port;
        String list = q.get("streams");
        String[] mounts = (list == null || list.isEmpty()) ? new String[] {name} : list.split(",");
        StringBuilder sb = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        for (int i = 0; i < mounts.length; i++) {
            String mount = mounts[i].trim();
            String url = "http://" + host + "/stream/" + mount;
            if (pls) {
                int k = i + 1;
                sb.append("File").append(k).append('=').append(url).append('\n');
                sb.append("Title").append(k).append('=').append(songTitle(mount)).append('\n');
                sb.append("Length").append(k).append("=-1\n");
            } else {
                sb.append("#EXTINF:-1,").append(songTitle(mount)).append('\n');
                sb.append(url).append('\n');
            }
        }
        if (pls) sb.append("NumberOfEntries=").append(mounts.length).append("\nVersion=2\n");
        send(ex, 200, pls ? "audio/x-scpls" : "audio/x-mpegurl", sb.toString());
    }

    // Downloadable WAV file, optionally paced at kbps kilobytes per second.
    private void file(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        int seconds = Math.max(0, Math.min(3600, number(q.get("seconds"), 2)));
        int kbps = number(q.get("kbps"), 0);
        byte[] data = wav(name, seconds);
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        if (kbps <= 0) {
            out.write(data);
            return;
        }
        int step = Math.max(1, kbps * 1024 / 10);   // per 100 ms
        try {
            for (int off = 0; off < data.length && !stopped; off += step) {
                out.write(data, off, Math.min(step, data.length - off));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client cancelled the download or server stopped
        }
    }

    /** The exact bytes served at /files/&lt;name&gt;.wav?seconds=&lt;seconds&gt;. */
    public static byte[] wav(String name, int seconds) {
        int n = RATE * Math.max(0, seconds);
        byte[] b = new byte[44 + n];
        System.arraycopy(header(n), 0, b, 0, 44);
        double freq = pitch(name);
        for (int i = 0; i < n; i++) {
            b[44 + i] = sample(freq, i);
        }
        return b;
    }

    private static double pitch(String name) {
        return 220 + 10 * (name.hashCode() & 63);
    }

    private static byte sample(double freq, long i) {
        return (byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * freq * i / RATE)));
    }

    // 44-byte WAV header, 8 kHz mono 8-bit PCM.
    private static byte[] header(long dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(0xFFFFFFFFL, dataSize + 36));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1);      // PCM, mono
        b.putInt(RATE).putInt(RATE);                    // sample rate, byte rate
        b.putShort((short) 1).putShort((short) 8);      // block align, bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return b.array();
    }

    // The part of path between prefix and suffix, if it is a plain non-empty name.
    private static String name(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) return null;
        if (path.length() <= prefix.length() + suffix.length()) return null;
        String n = path.substring(prefix.length(), path.length() - suffix.length());
        return n.contains("/") ? null : n;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int number(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        RadioServer s = start();
        System.out.println(s.url("/"));
        Thread.currentThread().join();
    }
}
