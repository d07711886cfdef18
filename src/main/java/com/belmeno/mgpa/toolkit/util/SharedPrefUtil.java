package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in one preferences file of the app context.
 */
public class SharedPrefUtil {

    private static final String PREF_NAME = "tgpa_predownload";

    private static SharedPreferences getPreferences() {
        Context context = AppUtil.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取
     *
     * @param key      键
     * @param defValue returned when the key is absent or there is no context
     * @return 值
     */
    public static String get(String key, String defValue) {
        SharedPreferences sp = getPreferences();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    /**
     * 异步写入（apply）
     */
    public static void put(String key, String value) {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * 同步写入（commit）
     *
     * @return true when written to disk
     */
    public static boolean putCommit(String key, String value) {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.edit().putString(key, value).commit();
    }
}
