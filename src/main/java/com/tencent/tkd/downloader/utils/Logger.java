/*
 * Sends messages to the Android log, at debug level, or at warning level with a throwable.
 */
package com.tencent.tkd.downloader.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
