/*
 * Runs the downloader against a local JDK HttpServer serving a 16385-byte random file, checking
 * ordering, pause and resume, empty files, redirects, errors, bad range answers, delete, speed
 * limit and waiting for Wi-Fi. Every listener call is appended to events, and await polls that
 * list for a URL's first matching state. The server logs each path and Range header in requests,
 * so tests can check what the client asked for. A latch holds /slow after 16 KB, and a semaphore
 * tells the test when an /answer response has sent its headers.
 */
package com.tencent.tkd.downloader;

import static com.tencent.tkd.downloader.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TkdDownloadTest {
    // Two full 8 KB reads leave the slice's start one byte short of its end.
    private final byte[] data = new byte[2 * 8192 + 1];
    /**
     * Each request's path and Range header, e.g. '/slow/p bytes=16384-16384', appended from server
     * threads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Every task info the listener is given, in order; the copy-on-write list lets the test
     * iterate while download threads add.
     */
    private final List<DownloadTaskInfo> events = new CopyOnWriteArrayList<>();
    private final DownloadListener listener = (status, info) -> events.add(info);
    /**
     * Holds the rest of a /slow body; opened by the tests that need it and always in tearDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * One permit for each /answer response whose headers have gone out.
     */
    private final Semaphore answered = new Semaphore(0);
    private HttpServer server;
    private File dir;
    private ITkdDownloader downloader;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        dir = Files.createTempDirectory("tkd").toFile();
        downloader = downloader(0);
    }

    @After
    public void tearDown() {
        gate.countDown();
        downloader.removeDownloadListener(listener);
        server.stop(0);
    }

    // /redirect/N redirects N times; /slow stops after 16 KB until the gate opens; /no206 ignores
    // Range; /badrange answers every Range from byte 0; /missing is 404; /empty has no bytes;
    // /answer/N tells the test when its headers are sent.
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        if (path.equals("/empty")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        // 10 is the length of '/redirect/', so '/redirect/5' gives 5; each hop points to N-1 until
        // '/redirect/0', which serves the file, so /redirect/5 makes six requests.
        int redirects = path.startsWith("/redirect/") ? Integer.parseInt(path.substring(10)) : 0;
        if (redirects > 0 || path.equals("/missing")) {
            ex.getResponseHeaders().add("Location", "/redirect/" + (redirects - 1));
            // /missing shares this branch but answers 404.
            ex.sendResponseHeaders(redirects > 0 ? 302 : 404, -1);
            ex.close();
            return;
        }
        boolean partial = range != null && !path.equals("/no206");
        // Keeps the number between 'bytes=' and the first '-': 'bytes=100-16384' gives 100;
        // without a Range that is honoured, the whole file is sent from 0.
        int start = partial ? Integer.parseInt(range.replaceAll("bytes=|-.*", "")) : 0;
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (partial) {
            int from = path.equals("/badrange") ? 0 : start;
            // /badrange claims to start at 0 whatever was asked, while the body still starts at
            // the requested byte.
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        // The length is what remains from start, e.g. 16385 - 100 = 16285.
        ex.sendResponseHeaders(partial ? 206 : 200, data.length - start);
        if (path.startsWith("/answer/")) {
            answered.release();
        }
        try (OutputStream out = ex.getResponseBody()) {
            // A fresh /slow request sends 16384 bytes, then waits up to 10 s for the gate before
            // sending the last byte; a resumed one starts at its Range and does not wait.
            if (path.startsWith("/slow") && start == 0) {
                out.write(data, 0, 16384);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                start = 16384;
            }
            out.write(data, start, data.length - start);
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    private ITkdDownloader downloader(long limitedSpeed) {
        // One running download at a time, one slice per file, resume when Wi-Fi returns, and the
        // given speed limit, 0 being the value the tests use for no limit.
        ITkdDownloader d = TkdDownload.downloader(RuntimeEnvironment.getApplication(),
                new TkdDownloaderConfig.Builder().maxDownloadCountSameTime(1).isSingleSlice(true)
                        .isAutoResumeByWiFi(true).limitedSpeed(limitedSpeed).build());
        d.addDownloadListener(listener);
        return d;
    }

    private String url(String path) {
        // The temp directory name as query keeps each test's URLs apart from those of other tests
        // and runs.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?" + dir.getName();
    }

    private DownloadInfo info(String url, String name, boolean mobile) {
        return new DownloadInfo.Builder(url).fileSize(data.length).fileName(name)
                .mobileCanDownload(mobile).folderPath(dir.getPath()).build();
    }

    /**
     * Checks the event list every 20 ms for up to 500 rounds, about ten seconds, returning the
     * first info for the URL that passes; on timeout the error lists the statuses seen.
     */
    private DownloadTaskInfo await(String url, Predicate<DownloadTaskInfo> until) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (DownloadTaskInfo info : events) {
                if (info.url.equals(url) && until.test(info)) return info;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(url + " " + statuses(url));
    }

    private DownloadTaskInfo await(String url, DownloadStatus status) throws InterruptedException {
        return await(url, info -> info.downloadStatus == status);
    }

    private List<DownloadStatus> statuses(String url) {
        return events.stream().filter(i -> i.url.equals(url)).map(i -> i.downloadStatus).collect(Collectors.toList());
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void downloadsFilesOneAfterTheOther() throws Exception {
        String a = url("/file/a"), b = url("/file/b");
        // An info holding only a URL is refused with a nonzero result; complete ones are accepted
        // with 0.
        assertNotEquals(0, downloader.startDownload(new DownloadInfo.Builder(a).build()));
        assertEquals(0, downloader.startDownload(info(a, "a.bin", true)));
        assertEquals(0, downloader.startDownload(info(b, "b.bin", true)));
        DownloadTaskInfo doneA = await(a, COMPLETE);
        DownloadTaskInfo startB = await(b, START);
        await(b, COMPLETE);
        // With one download at a time, b starts only after a completes.
        assertTrue(events.indexOf(doneA) < events.indexOf(startB));
        // Three PROGRESS events fit the two full 8 KB reads and the final byte.
        assertEquals(Arrays.asList(CREATE, START, PROGRESS, PROGRESS, PROGRESS, COMPLETE), statuses(a));
        assertEquals(100, doneA.progress);
        assertArrayEquals(data, read("a.bin"));
        assertArrayEquals(data, read("b.bin"));
    }

    @Test
    public void pausedFileResumesFromItsWrittenBytes() throws Exception {
        String u = url("/slow/p");
        downloader.startDownload(info(u, "p.bin", true));
        // The slow server stops at 16384 bytes, so the download sits there until paused.
        await(u, info -> info.downloadedSize == 16384);
        downloader.pauseDownload(u);
        // Opening the gate lets the held server thread finish after the pause.
        gate.countDown();
        await(u, PAUSE);
        // The partial file keeps the written bytes under the '.tkddtmp' suffix.
        assertEquals(16384, new File(dir, "p.bin.tkddtmp").length());
        downloader.startDownload(info(u, "p.bin", true));
        await(u, COMPLETE);
        // The resume asks from byte 16384 to the last index, also 16384, so only the one missing
        // byte is fetched.
        assertEquals("/slow/p bytes=16384-16384", requests.get(requests.size() - 1));
        assertArrayEquals(data, read("p.bin"));
    }

    // A pause that lands as the answer arrives, after the request returned, once in about five
    // rounds: forty rounds catch a file that never ends.
    @Test
    public void fileStoppedAsItsAnswerArrivesStartsAgain() throws Exception {
        for (int round = 0; round < 40; round++) {
            String u = url("/answer/" + round), name = round + ".bin";
            // Clears permits left from earlier rounds, so the wait below is for this round's
            // headers.
            answered.drainPermits();
            downloader.startDownload(info(u, name, true));
            assertTrue(answered.tryAcquire(10, TimeUnit.SECONDS));
            // Pause and restart follow the headers with no wait, so they can land while the answer
            // is being read.
            downloader.pauseDownload(u);
            downloader.startDownload(info(u, name, true));
            await(u, COMPLETE);
            assertArrayEquals(data, read(name));
        }
    }

    @Test
    public void emptyFileCompletesBesideAFullOne() throws Exception {
        String empty = url("/empty"), full = url("/file/full");
        downloader.startDownload(info(empty, "e.bin", true));
        downloader.startDownload(info(full, "f.bin", true));
        // An empty answer still completes, with a downloaded size of 0 and an empty file.
        assertEquals(0, await(empty, COMPLETE).downloadedSize);
        await(full, COMPLETE);
        assertArrayEquals(new byte[0], read("e.bin"));
        assertArrayEquals(data, read("f.bin"));
    }

    @Test
    public void redirectsAreFollowedUpToTheLimit() throws Exception {
        // /redirect/5 reaches the file after five hops; /redirect/6 would need a sixth and runs
        // afterwards, since only one download runs at a time.
        String five = url("/redirect/5"), six = url("/redirect/6");
        downloader.startDownload(info(five, "r5.bin", true));
        downloader.startDownload(info(six, "r6.bin", true));
        await(five, COMPLETE);
        assertArrayEquals(data, read("r5.bin"));
        assertEquals(-100700, await(six, FAILED).errorDetail.errCode);
        // the sixth location is never fetched
        assertEquals("/redirect/1 null", requests.get(requests.size() - 1));
    }

    @Test
    public void httpErrorFailsAndRefusedConnectionFailsAfterRetries() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port with no listener, so connecting
        // there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String missing = url("/missing"), refused = "http://127.0.0.1:" + port + "/f?" + dir.getName();
        downloader.startDownload(info(missing, "m.bin", true));
        downloader.startDownload(info(refused, "x.bin", true));
        assertEquals(404, await(missing, FAILED).errorDetail.errCode);
        // The refused connection fails only after the downloader's retries, with a code of its own
        // rather than an HTTP status.
        assertEquals(-100004, await(refused, FAILED).errorDetail.errCode);
    }

    @Test
    public void wrongSliceAnswerFailsTheFile() throws Exception {
        for (String name : new String[] {"no206", "badrange"}) {
            // A 100-byte temp file makes the downloader resume with 'bytes=100-16384'; /no206
            // answers 200 and /badrange a range from 0, and both fail the file with the same code.
            Files.write(new File(dir, name + ".tkddtmp").toPath(), Arrays.copyOf(data, 100));
            String u = url("/" + name);
            downloader.startDownload(info(u, name, true));
            assertEquals(-100005, await(u, FAILED).errorDetail.errCode);
            assertTrue(requests.contains("/" + name + " bytes=100-16384"));
        }
    }

    @Test
    public void deleteRemovesTheEntryAndItsTempFile() throws Exception {
        String u = url("/slow/d");
        downloader.startDownload(info(u, "d.bin", true));
        // Delete while the server holds the transfer at 16384 bytes; the gate then frees the
        // server thread, and the 200 ms sleep gives the removal time to finish.
        await(u, info -> info.downloadedSize == 16384);
        File temp = new File(dir, "d.bin.tkddtmp");
        assertTrue(temp.exists());
        downloader.deleteDownload(u);
        gate.countDown();
        Thread.sleep(200);
        assertFalse(temp.exists());
        assertFalse(new File(dir, "d.bin").exists());
        assertNull(downloader.getDownload(u));
        // The entry is gone from both the single and the list lookup.
        assertTrue(downloader.getAllDownloadList().stream().noneMatch(info -> info.url.equals(u)));
    }

    @Test
    public void speedLimitSlowsTheDownload() throws Exception {
        long free = timed(url("/file/free"), "free.bin");
        // Each downloader(...) call builds a new downloader with the listener added; the field is
        // set back to an unlimited one, which tearDown then detaches the listener from.
        downloader = downloader(8192);
        long limited = timed(url("/file/limited"), "limited.bin");
        downloader = downloader(0);
        // The limited run must take more than three times as long as the unlimited one.
        assertTrue(limited + " ms against " + free + " ms", limited > 3 * free);
        assertArrayEquals(data, read("limited.bin"));
    }

    private long timed(String url, String name) throws Exception {
        // Wall time from starting the download to its COMPLETE event.
        long start = System.nanoTime();
        downloader.startDownload(info(url, name, true));
        await(url, COMPLETE);
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    @Test
    public void fileKeptOffMobileDataWaitsForWifi() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With mobile data active and mobile downloads refused for this file, it is paused before
        // any final file is written.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        String u = url("/file/w");
        downloader.startDownload(info(u, "w.bin", false));
        await(u, PAUSE);
        assertFalse(new File(dir, "w.bin").exists());
        // Switching to Wi-Fi, sending the connectivity broadcast and idling the main looper so
        // receivers run lets the auto-resume finish the file.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        await(u, COMPLETE);
        assertArrayEquals(data, read("w.bin"));
    }

    private static NetworkInfo network(int type) {
        // A connected network of the given type, as the downloader's network checks see it.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
