/*
 * Runs the HTTP download classes against a local JDK HttpServer that serves a fixed random body,
 * echoes the Range and Host headers, redirects, or holds a request on a latch. The first test
 * drives the static callback wrapper, whose results arrive on other threads and are handed over
 * through a blocking queue. The second drives HttpRequestTask, whose callbacks have all run by the
 * time each start call returns, so results are read right after the call. Each test gets a new
 * server on a free port, and the latch is released when the test ends.
 */
package com.tencent.egame.Http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Filled in serve() from a fixed seed, so the content is the same on every run; both the /data
     * answer and the assertions read it.
     */
    static final byte[] BODY = new byte[300000];
    HttpServer server;
    String base;
    /**
     * Holds /slow requests inside the handler until opened, either by the test or in stop(); each
     * test instance has its own latch.
     */
    final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        new Random(3).nextBytes(BODY);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            byte[] b = BODY;
            int code = 200;
            if (path.equals("/echo")) {
                b = (range + "|" + ex.getRequestHeaders().getFirst("Host")).getBytes();
                code = range == null ? 200 : 206;
            } else if (path.equals("/moved")) {
                ex.getResponseHeaders().set("Location", "/echo");
                code = 302;
            } else if (path.equals("/slow")) {
                // Blocks this handler thread until the latch opens, then serves the full body.
                try { gate.await(); } catch (InterruptedException e) { }
            } else if (!path.equals("/data")) {
                code = 404;
            }
            // Redirect and 404 answers carry no body.
            if (code >= 300) b = new byte[0];
            // In the JDK server a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length, so an empty body must use -1.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // A cached pool lets a held /slow request run beside later ones instead of blocking the
        // server's single dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releases any handler still waiting on /slow before the server stops, so its thread does
        // not stay blocked.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void wrapperDownloadsOncePerUrl() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        AtomicInteger progress = new AtomicInteger();
        // One-element array so the anonymous callback can hand the received bytes back to the
        // test.
        byte[][] body = new byte[1][];
        HttpRequestWrapper.Init(new HttpRequestCallback() {
            public void OnReceivedData(String url, int iDownload) { progress.addAndGet(iDownload); }
            public void OnSuccessed(String url, HttpRequestBuff data) {
                // Only the first len bytes of the buffer count as received data.
                body[0] = Arrays.copyOf(data.data, data.len);
                events.add("ok " + url);
            }
            public void OnFailed(String url, String errmsg) { events.add(errmsg + " " + url); }
        });
        HttpRequestWrapper.StartRequest(base + "/data");
        assertEquals("ok " + base + "/data", events.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(BODY, body[0]);
        // Each progress call reports a chunk count, so their sum must equal the body length.
        assertEquals(BODY.length, progress.get());

        String slow = base + "/slow";
        HttpRequestWrapper.StartRequest(slow);
        // A second start for a URL already in flight is refused at once with an 'is downloading'
        // failure, while the first stays held by the server.
        HttpRequestWrapper.StartRequest(slow);
        assertEquals("is downloading " + slow, events.poll(10, TimeUnit.SECONDS));
        // another URL does not wait behind the held one
        HttpRequestWrapper.StartRequest(base + "/data?2");
        assertEquals("ok " + base + "/data?2", events.poll(5, TimeUnit.SECONDS));
        HttpRequestWrapper.StopRequest(slow);
        assertEquals("user stopped " + slow, events.poll(10, TimeUnit.SECONDS));
        gate.countDown();
        // The /missing request below is expected to fail with the server's 404.
        HttpRequestWrapper.StartRequest(base + "/missing", 2000);
        String e;
        // Skips any late events for the slow URL that arrive once the gate is open, so the next
        // event checked is the one for /missing.
        do e = events.poll(10, TimeUnit.SECONDS); while (e != null && e.endsWith(slow));
        assertEquals("HTTP error code: 404 " + base + "/missing", e);
    }

    /**
     * Records events into one string, e.g. 'length 300000;ok 300000', and collects the received
     * bytes.
     */
    static class Rec implements HttpRequestTaskCallback {
        final StringBuilder events = new StringBuilder();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpRequestTask stopAt;

        public void OnReceivedData(String url, HttpRequestBuff buff, int iDownload) {
            // Only the first iDownload bytes of the buffer are new data.
            body.write(buff.data, 0, iDownload);
            // With stopAt set, the first chunk starts a second request on the same busy task,
            // which fails with 'native request is running', then stops the running transfer; no
            // 'ok' follows and fewer bytes arrive.
            if (stopAt != null) {
                stopAt.startRequest(url + "/again", this, 0);
                stopAt.stopRequest();
            }
        }
        public void OnSuccesed(String url, int iTotal) { events.append("ok ").append(iTotal); }
        public void OnFailed(String url, String errmsg) { events.append("failed ").append(errmsg).append(";"); }
        public void OnRedirect(String url, String reDirectUrl) { events.append("redirect ").append(reDirectUrl); }
        public void OnGetContentLength(String url, int iTotal) { events.append("length ").append(iTotal).append(";"); }
    }

    /**
     * Runs one /echo request with the given range ends, -1 leaving an end open, and an optional
     * Host override; returns the body and the events joined by a space.
     */
    String echo(int from, int to, String host) {
        Rec r = new Rec();
        HttpRequestTask t = new HttpRequestTask();
        if (host == null) t.startRequest(base + "/echo", r, 0, from, to);
        else t.startRequestWithHost(base + "/echo", host, r, 0, from, to);
        return r.body + " " + r.events;
    }

    @Test
    public void taskRequests() {
        HttpRequestTask t = new HttpRequestTask();
        Rec r = new Rec();
        t.startRequest(base + "/data", r, 0);
        assertEquals("length 300000;ok 300000", r.events.toString());
        assertArrayEquals(BODY, r.body.toByteArray());

        String ranged = "bytes=2-5|127.0.0.1:" + server.getAddress().getPort();
        assertEquals(ranged + " length " + ranged.length() + ";ok " + ranged.length(), echo(2, 5, null));
        // 3 with -1 gives the open range 'bytes=3-', and -1 with 9 gives the suffix range
        // 'bytes=-9', sent here with the overriding Host.
        assertTrue(echo(3, -1, null).startsWith("bytes=3-|"));
        assertTrue(echo(-1, 9, "cdn.example.test").startsWith("bytes=-9|cdn.example.test "));
        Rec plainHost = new Rec();
        t.startRequestWithHost(base + "/echo", "cdn.example.test", plainHost, 0);
        // Without range ends no Range header is sent, so the echo starts with 'null'.
        assertEquals("null|cdn.example.test", plainHost.body.toString());

        Rec moved = new Rec();
        t.startRequestWithHost(base + "/moved", "cdn.example.test", moved, 0);
        // The 302 is reported as a redirect to the Location value and is not followed, since no
        // other event is recorded.
        assertEquals("redirect /echo", moved.events.toString());

        Rec stopped = new Rec();
        stopped.stopAt = t;
        t.startRequest(base + "/data", stopped, 0);
        assertEquals("length 300000;failed native request is running;", stopped.events.toString());
        assertTrue(stopped.body.size() < BODY.length);

        Rec bad = new Rec();
        t.startRequest("http:/a", bad, 0);
        t.startRequest(base + "/missing", bad, 0);
        // The malformed URL fails with some message free of ';', and the same Rec then records the
        // 404.
        assertTrue(bad.events.toString(), bad.events.toString().matches("failed [^;]+;failed HTTP error code: 404;"));
    }
}
