/*
 * Builds one HTTP request from settings stored before the call, then execute opens an
 * HttpURLConnection and applies the timeouts, method, headers, cookie and any POST body. It blocks
 * until the status code arrives and returns a Response that reads headers and body from that same
 * connection on demand. Redirects are not followed: location resolves the Location header against
 * the request url. release may run on any thread. It sets a flag and disconnects the connection
 * that execute published in a volatile field.
 */
package com.tencent.tkd.downloader.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * IDownloadConnection over HttpURLConnection.
 */
public final class HttpDownloadConnection implements IDownloadConnection {

    /**
     * Insertion order is kept, and the same order is used when headers are applied. Referer goes
     * in here, so it shows in getRequestHeaders. The cookie is kept apart from these headers.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private String cookie;
    private String method = "GET";
    private byte[] postData;
    private int connectTimeout;
    private int readTimeout;
    /**
     * These three fields are volatile because release reads them from a thread other than the one
     * running execute.
     */
    private volatile HttpURLConnection connection;
    private volatile Thread executingThread;
    private volatile boolean released;

    @Override
    public void setRequestUrl(String url) {
        this.url = url;
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connectTimeout = timeoutMillis;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        readTimeout = timeoutMillis;
    }

    @Override
    public void setReferer(String referer) {
        headers.put("Referer", referer);
    }

    @Override
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public void setRequestMethod(String method) {
        this.method = method;
    }

    @Override
    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void removeHeader(String name) {
        headers.remove(name);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // This returns the live map, so a caller's changes reach the next execute.
        return headers;
    }

    @Override
    public Response execute() throws IOException {
        // The executing thread is recorded first, so release can tell whether it is running on
        // this thread.
        executingThread = Thread.currentThread();
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        // The connection is published before this check. A release that found the field still null
        // is caught here, and a later release sees the connection and disconnects it.
        if (released) {
            throw new IOException("Connection released");
        }
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // The cookie is applied after the header loop, so it replaces a Cookie header that was
        // added with addHeader.
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // A body is sent only for the exact method string "POST" with non-null data. Any other
        // method ignores postData.
        if ("POST".equals(method) && postData != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData);
            }
        }
        // This blocks until the status line arrives. A timeout or a disconnect from release
        // surfaces here as an IOException.
        final int code = conn.getResponseCode();
        // The url is captured, so a later setRequestUrl cannot change how location resolves.
        final String requestUrl = url;
        return new Response() {
            private InputStream body;

            @Override
            public int code() {
                return code;
            }

            @Override
            public Map<String, List<String>> headers() {
                return conn.getHeaderFields();
            }

            @Override
            public String header(String name) {
                return conn.getHeaderField(name);
            }

            @Override
            public String location() {
                String location = conn.getHeaderField("Location");
                try {
                    return location == null ? null : new URL(new URL(requestUrl), location).toString();
                } catch (MalformedURLException e) {
                    return location;
                }
            }

            @Override
            public InputStream body() throws IOException {
                // The stream and its gzip wrapper are built once, so every call returns the same
                // object.
                if (body == null) {
                    body = conn.getInputStream();
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        body = new GZIPInputStream(body);
                    }
                }
                return body;
            }
        };
    }

    /**
     * A disconnect can wait for a read in progress on the executing thread, so a release from
     * another thread (stop, destroy) disconnects on a thread of its own and returns at once.
     */
    @Override
    public void release() {
        // The flag is set before the connection is read, so an execute that has not yet published
        // its connection fails at its check.
        released = true;
        HttpURLConnection conn = connection;
        if (conn == null) {
            return;
        }
        if (Thread.currentThread() == executingThread) {
            conn.disconnect();
        } else {
            new Thread(conn::disconnect, "TKD_DOWN-release").start();
        }
    }
}
