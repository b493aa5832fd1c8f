/*
 * Stand-in for the internet hosts the app's data points at: a media file host, a playlist host, a SHOUTcast v1 radio
 * server and its status page. One file on the JDK's com.sun.net.httpserver.
 *
 * Run: java stubs/MediaHost.java [port]   (default 8765, from the project folder; prints its URL, serves until killed)
 * Tests: MediaHost.start(0) (a free port) or MediaHost.shared() (one host on 8765 per JVM, the port the data names).
 *
 * Everything is computed from the folder stubs/media (relative to the working directory) and the host's own state:
 *   /media/NAME          the file stubs/media/NAME (audio/mpeg for .mp3, Content-Length set); 404 when missing
 *   /playlists/NAME.m3u  an M3U (audio/x-mpegurl) of every .mp3 in stubs/media whose name starts with "NAME_", in name
 *                        order, as /media/ URLs on this host with their ID3 titles; 404 when there is none
 *   /live                a live stream (audio/mpeg, no Content-Length) looping the audio frames of radio_loop.mp3 at
 *                        its bitrate, until the client goes away or LIVE_LIMIT_MS has passed; it counts its listeners
 *                        (current, peak, unique client addresses) and answers 503 beyond MAX_LISTENERS
 *   /7.html              the stream's SHOUTcast v1 status page <html><body>current,status,peak,max,unique,bitrate,song
 *                        </body></html>: status 1 while radio_loop.mp3 can be served, bitrate read from its first MP3
 *                        frame, song its ID3 title
 *                        (while setStatusPage(false) is in force, /7.html serves the /html page instead)
 *   /html                an HTML index of the media files (text/html, no status line), for the error paths
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHost {
    public static final int DEFAULT_PORT = 8765;
    public static final String LIVE_FILE = "radio_loop.mp3";
    public static final int MAX_LISTENERS = 32;
    public static final long LIVE_LIMIT_MS = 3 * 60 * 1000;

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static MediaHost shared;

    private final File folder = new File("stubs", "media");
    private final HttpServer server;
    private final ExecutorService executor;
    private final String address;
    private final int port;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;

    private MediaHost(HttpServer server, String address, int port) {
        this.server = server;
        this.address = address;
        this.port = port;
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MediaHost");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts a host on the loopback address; port 0 takes a free port. */
    public static MediaHost start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            InetSocketAddress bound = server.getAddress();
            MediaHost host = new MediaHost(server, bound.getAddress().getHostAddress(), bound.getPort());
            server.createContext("/", host::handle);
            server.setExecutor(host.executor);
            server.start();
            return host;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The host on DEFAULT_PORT that the shipped data points at, started once per JVM. */
    public static synchronized MediaHost shared() {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT);
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
                // another process already serves the port: use that host
                shared = new MediaHost(null, InetAddress.getLoopbackAddress().getHostAddress(), DEFAULT_PORT);
            }
        }
        return shared;
    }

    public int port() {
        return port;
    }

    public String url(String path) {
        return "http://" + address + ":" + port + path;
    }

    public void stop() {
        synchronized (MediaHost.class) {
            if (shared == this) {
                shared = null;
            }
        }
        if (server != null) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        MediaHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("MediaHost serving " + host.folder.getAbsolutePath() + " at " + host.url("/"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
            } else if (path.startsWith("/playlists/") && path.endsWith(".m3u")) {
                servePlaylist(exchange, path.substring("/playlists/".length(), path.length() - ".m3u".length()));
            } else if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPageOn ? statusPage() : indexPage());
            } else if (path.equals("/html")) {
                send(exchange, 200, "text/html", indexPage());
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "No media file " + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    private void servePlaylist(HttpExchange exchange, String name) throws IOException {
        File[] files = folder.listFiles((dir, file) -> file.startsWith(name + "_") && file.endsWith(".mp3"));
        if (files == null || files.length == 0) {
            send(exchange, 404, "text/plain", "No playlist " + name);
            return;
        }
        Arrays.sort(files);
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : files) {
            m3u.append("#EXTINF:-1,").append(title(file)).append('\n')
                    .append(url("/media/" + file.getName())).append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        File file = new File(folder, LIVE_FILE);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "No live source");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        byte[] frames = Arrays.copyOfRange(data, audioStart(data), audioEnd(data));
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[Math.max(1, bitrate(data) * 1000 / 8 / 4)];
            int position = 0;
            long end = System.currentTimeMillis() + LIVE_LIMIT_MS;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = frames[(position + i) % frames.length];
                }
                position = (position + chunk.length) % frames.length;
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the host stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private volatile boolean statusPageOn = true;

    /** With false, /7.html answers an HTML page without a status line, as a server that hides its status does. */
    public void setStatusPage(boolean on) {
        statusPageOn = on;
    }

    private synchronized String statusPage() throws IOException {
        File file = new File(folder, LIVE_FILE);
        boolean online = file.isFile();
        int bitrate = online ? bitrate(Files.readAllBytes(file.toPath())) : 0;
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + (online ? title(file) : "")
                + "</body></html>";
    }

    private String indexPage() {
        StringBuilder html = new StringBuilder("<html><head><title>MediaHost</title></head><body><h1>Media</h1><ul>");
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                html.append("<li><a href=\"").append(url("/media/" + name)).append("\">").append(name).append("</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Where the MP3 frames start: after an ID3v2 tag, whose size is a 28-bit syncsafe number. */
    private static int audioStart(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
    }

    /** Where the MP3 frames end: before a 128-byte ID3v1 tag. */
    private static int audioEnd(byte[] data) {
        int tag = data.length - 128;
        return tag >= 0 && data[tag] == 'T' && data[tag + 1] == 'A' && data[tag + 2] == 'G' ? tag : data.length;
    }

    /** The bitrate in kbit/s of the first MPEG layer III frame, 0 when there is none. */
    private static int bitrate(byte[] data) {
        for (int i = audioStart(data); i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0 && (data[i + 1] >> 1 & 3) == 1) {
                int index = (data[i + 2] & 0xff) >> 4;
                if (index > 0 && index < 15) {
                    return ((data[i + 1] >> 3 & 3) == 3 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
                }
            }
        }
        return 0;
    }

    /** The title of the file's ID3v1 tag, else its name. */
    private static String title(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int tag = audioEnd(data);
        if (tag == data.length) {
            return file.getName();
        }
        return new String(data, tag + 3, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }
}
