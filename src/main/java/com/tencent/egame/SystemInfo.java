/*
 * Logs, under one tag, the device's maker, model and Android release, then the system's memory
 * totals and the given process's memory use.
 */
package com.tencent.egame;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

/**
 * Writes once to the log the device's and this process's figures a game log wants.
 */
public class SystemInfo {
    static final String TAG = "EGame_SystemInfo";

    public static void onCreate(Activity activity, int pid) {
        Log.i(TAG, "model: " + Build.MANUFACTURER + " " + Build.MODEL + " android: " + Build.VERSION.RELEASE + " sdk: " + Build.VERSION.SDK_INT);
        // A failure while reading memory is logged and swallowed, so onCreate does not throw from
        // here; the build line above is already written.
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Bytes shifted right by 20 give whole megabytes: 3221225472 bytes logs as 3072MB.
            Log.i(TAG, "memory total: " + (memoryInfo.totalMem >> 20) + "MB available: " + (memoryInfo.availMem >> 20) + "MB low: " + memoryInfo.lowMemory);
            Debug.MemoryInfo[] processInfo = am.getProcessMemoryInfo(new int[]{pid});
            if (processInfo != null && processInfo.length > 0 && processInfo[0] != null) {
                // getTotalPss and getTotalPrivateDirty report kilobytes, so no shift is applied.
                Log.i(TAG, "pid " + pid + " pss: " + processInfo[0].getTotalPss() + "KB private dirty: " + processInfo[0].getTotalPrivateDirty() + "KB");
            }
        } catch (Exception e) {
            Log.e(TAG, "read memory info failed: " + e);
        }
    }
}
