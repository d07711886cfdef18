package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

import java.util.Locale;

/**
 * Logcat wrapper. Debug and info lines are written only after {@link #enableLog(boolean)} switched
 * logging on; warnings and errors are always written.
 */
public class LogUtil {

    /**
     * Tag of the lines written by {@link #debug(String, Object...)} and {@link #error(String)}
     */
    private static final String TAG = "TGPA";

    private static volatile boolean enabled = false;

    /**
     * 打开或关闭调试日志
     *
     * @param enable true to write debug and info lines
     */
    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 格式化输出调试日志
     *
     * @param format {@link String#format} pattern
     * @param args   its arguments
     */
    public static void debug(String format, Object... args) {
        if (enabled) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
