// Stand-in for the push SDK's configuration: keeps the pull-up-other-app flag.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    private static boolean pullUpOtherApp = true;

    public static void enablePullUpOtherApp(Context context, boolean enable) {
        pullUpOtherApp = enable;
    }

    public static boolean isPullUpOtherAppEnabled() {
        return pullUpOtherApp;
    }
}
