// Stand-in for the game's pre-download server: answers the job request with the files of a folder,
// serves those files (with Range) and logs the reports posted to /predown/pd_data_report.
// Started on the loopback address by a run (main) or a test (start).
package com.belmeno.tgpa.predownload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an HTTP server on the loopback address with a cached thread pool and sends each of its
 * three paths through handle, which turns any exception into a 500 and always closes the exchange.
 * A job request gets one entry per requested game, each built from the folder's regular files
 * sorted by name: their md5, size, /files/ URL and the public answer settings. For names in
 * wrongMd5, every occurrence of the md5's first character becomes '1' if it is '0', else '0'. A
 * nonzero ret replaces the data with a msg. Reports are appended to reports and answered with ret
 * 0. File downloads honour one bytes= Range, answer 416 when the start exceeds the end, and can
 * pause chunkDelayMillis after each block of up to 8 KB. The public fields are read on each
 * request, so changing them affects later answers.
 */
public class PreDownloadServer {

    public static final String REPORT_PATH = "/predown/pd_data_report";
    private static final String FILES_PATH = "/files/";

    private final File folder;
    private final HttpServer server;

    /** Answer settings: ret, isDownload, maxSpeed and retryIntervalTime go into every job answer. */
    public volatile int ret = 0;
    public volatile boolean isDownload = true;
    public volatile long maxSpeed = 0;
    public volatile int retryIntervalTime = 0;
    /** Names of files whose md5 the answer states wrongly. */
    public final Set<String> wrongMd5 = ConcurrentHashMap.newKeySet();
    /** Pause after each 8 KB served, to keep a download running for a while. */
    public volatile int chunkDelayMillis = 0;
    /** Bodies of the reports received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public PreDownloadServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PreDownloadSdk.REQUEST_PATH, exchange -> handle(exchange, this::answerJobs));
        server.createContext(REPORT_PATH, exchange -> handle(exchange, this::logReport));
        server.createContext(FILES_PATH, exchange -> handle(exchange, this::serveFile));
        server.start();
    }

    /** The address for the app's meta-data TGPA.Domain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PreDownloadServer <folder> [port]");
            System.exit(2);
        }
        PreDownloadServer server = new PreDownloadServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("pre-download server stand-in on " + server.url() + " serving " + args[0]);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            System.err.println("[PreDownloadServer] " + exchange.getRequestURI() + ": " + e);
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            exchange.close();
        }
    }

    private void answerJobs(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(readBody(exchange));
        JSONObject answer = new JSONObject().put("ret", ret);
        if (ret != 0) {
            answer.put("msg", "refused by the server stand-in");
        } else {
            JSONObject data = new JSONObject();
            JSONArray games = request.getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                data.put(games.getString(i), job());
            }
            answer.put("data", data);
        }
        System.out.println("[PreDownloadServer] job request " + request + " -> " + answer);
        sendText(exchange, answer.toString());
    }

    private JSONObject job() throws Exception {
        JSONArray pkgList = new JSONArray();
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String md5 = md5(file);
                if (wrongMd5.contains(file.getName())) {
                    md5 = md5.replace(md5.charAt(0), md5.charAt(0) == '0' ? '1' : '0');
                }
                pkgList.put(new JSONObject()
                        .put("pkg", file.getName())
                        .put("md5", md5)
                        .put("url", url() + FILES_PATH + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"))
                        .put("size", file.length()));
            }
        }
        return new JSONObject()
                .put("isDownload", isDownload)
                .put("maxSpeed", maxSpeed)
                .put("retryIntervalTime", retryIntervalTime)
                .put("pkgList", pkgList);
    }

    private void logReport(HttpExchange exchange) throws Exception {
        String body = readBody(exchange);
        reports.add(body);
        System.out.println("[PreDownloadServer] report " + body);
        sendText(exchange, "{\"ret\":0}");
    }

    private void serveFile(HttpExchange exchange) throws Exception {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(FILES_PATH.length()), "UTF-8");
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, head || count <= 0 ? -1 : count);
        if (head) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
                if (chunkDelayMillis > 0) {
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            }
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
