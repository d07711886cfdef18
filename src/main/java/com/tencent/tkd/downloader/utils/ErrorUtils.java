package com.tencent.tkd.downloader.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Turns a worker's exception into an error code. Network failures get the codes the worker
 * retries; anything else fails the file at once.
 */
public final class ErrorUtils {

    private ErrorUtils() {
    }

    public static int code(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return -100100;
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException
                || e instanceof UnknownHostException) {
            return -100002;
        }
        if (e instanceof SSLException) {
            return -100500;
        }
        if (e instanceof SocketException) {
            return -400002;
        }
        if (e instanceof IOException) {
            return -400003;
        }
        return -100001;
    }

    public static String message(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
