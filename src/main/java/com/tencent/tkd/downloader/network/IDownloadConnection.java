package com.tencent.tkd.downloader.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request of a worker. Redirects come back as responses: the worker follows them.
 */
public interface IDownloadConnection {

    void setRequestUrl(String url);

    void setConnectTimeout(int timeoutMillis);

    void setReadTimeout(int timeoutMillis);

    void setReferer(String referer);

    /** Sent as the Cookie header, but kept out of getRequestHeaders. */
    void setCookie(String cookie);

    String getCookie();

    void setRequestMethod(String method);

    void setPostData(byte[] postData);

    void addHeader(String name, String value);

    void removeHeader(String name);

    Map<String, String> getRequestHeaders();

    Response execute() throws IOException;

    /** Ends the request; callable from another thread to unblock execute or a read of the body. */
    void release();

    interface Response {

        int code();

        Map<String, List<String>> headers();

        String header(String name);

        /** The Location header as an absolute url. */
        String location();

        /** The body, decoded when gzipped; the same stream on every call. */
        InputStream body() throws IOException;
    }
}
