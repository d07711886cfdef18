package com.tencent.lol.opensdk.utils;

import android.content.Context;

public class Util {

    /**
     * Application context of the most recently created ZMApiImpl.
     */
    public static Context sAppContext;

    private Util() {
    }

    public static boolean isNullOrNil(String str) {
        return str == null || str.length() == 0;
    }
}
