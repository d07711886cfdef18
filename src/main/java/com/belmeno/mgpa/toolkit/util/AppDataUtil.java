package com.belmeno.mgpa.toolkit.util;

import android.os.Build;

/**
 * Data of the app's run that reports carry.
 */
public class AppDataUtil {

    private static final String SDK_TAG = "Android";

    private static volatile boolean debugMode = false;

    /**
     * @return the player's open id saved under "OpenID", or "" when none
     */
    public static String getOpenId() {
        return SharedPrefUtil.get("OpenID", "");
    }

    public static String getSdkTag() {
        return SDK_TAG;
    }

    /**
     * 是否模拟器
     *
     * @return true when the build's fingerprint, model, hardware or product names an emulator
     */
    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Debug mode sends reports to the test domain
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
