/*
 * The SDK's static logging front: each level goes to the installed ILog if there is one, or else
 * to android.util.Log with the same tag and message.
 */
package com.tencent.lol.opensdk.utils;

/**
 * SDK 日志: 设置了 ILog 时写入它, 否则写入 Android 日志.
 */
public class Log {

    /**
     * Shared by the whole process; setLogImpl(null) sends logging back to android.util.Log.
     */
    private static ILog logImpl;

    private Log() {
    }

    public static void setLogImpl(ILog impl) {
        logImpl = impl;
    }

    public static void d(String tag, String msg) {
        if (logImpl != null) {
            logImpl.d(tag, msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logImpl != null) {
            logImpl.i(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logImpl != null) {
            logImpl.e(tag, msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }
}
