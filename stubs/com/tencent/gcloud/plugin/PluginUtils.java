// Stand-in for the GCloud plugin loader: the engine's native libraries are not in this project,
// so it logs the name and loads nothing.
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {

    public static void loadLibrary(String name) {
        Log.i("PluginUtils", "loadLibrary " + name + " (no native library here)");
    }
}
