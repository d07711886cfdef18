/*
 * Wraps android.util.Log under one tag; debug messages appear only after init(true), while info,
 * warning and error messages are always written.
 */
package com.tencent.egame.egamepolicy;

import android.util.Log;

public class EGamePolicyLog {
    public static final String LOG_TAG = "EGamePolicy";
    private static boolean isDebug;

    public static void init(boolean debug) {
        isDebug = debug;
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void i(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }
}
