/*
 * Answers device and network questions from the platform: whether the active network is a
 * connected WiFi, asked through the context AppUtil hands out, and the build's manufacturer and
 * model.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device and network facts.
 */
public class DeviceUtil {

    /**
     * 当前是否连接 WiFi
     *
     * @return true when the active network is a connected WiFi
     */
    public static boolean isWifiConnect() {
        Context context = AppUtil.getAppContext();
        // With no context there is no connectivity service to ask, so the check reports no WiFi
        // instead of failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getProductManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getProductModel() {
        return Build.MODEL;
    }
}
