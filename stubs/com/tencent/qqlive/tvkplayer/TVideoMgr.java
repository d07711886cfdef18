// Stand-in for the video SDK's manager (com.tencent.qqlive.tvkplayer): keeps what the app
// initialises and registers; the play-URL requests are answered by TVKPlayerWrapperCGIModel.
package com.tencent.qqlive.tvkplayer;

import android.content.Context;

import com.tencent.qqlive.tvkplayer.vinfo.TVKPlatformInfo;

/**
 * Stores the application context, platform, qimei, log listener and platform info in static
 * fields, replacing earlier values.
 */
public class TVideoMgr {
    private static Context sContext;
    private static int sPlatform;
    private static String sQimei;
    private static OnTVideoLogListener sLogListener;
    private static TVKPlatformInfo sPlatformInfo;

    public interface OnTVideoLogListener {
        int d(String tag, String msg);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg);

        int w(String tag, String msg);
    }

    public static void init(Context context, int platform, String qimei) {
        sContext = context.getApplicationContext();
        sPlatform = platform;
        sQimei = qimei;
    }

    public static void setOnLogListener(OnTVideoLogListener listener) {
        sLogListener = listener;
    }

    public static void registerTVideoPlatformInfo(TVKPlatformInfo platformInfo) {
        sPlatformInfo = platformInfo;
    }
}
