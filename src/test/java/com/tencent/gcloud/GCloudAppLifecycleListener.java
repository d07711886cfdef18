/*
 * Records the six main lifecycle callbacks as short words in the shared static list calls, in the
 * order they arrive; the result, new-intent and permission callbacks record nothing. The list is
 * static and nothing here clears it, so entries gather across activities and tests until a reader
 * clears them.
 */
package com.tencent.gcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import java.util.ArrayList;
import java.util.List;

/** Test observer under a name EGame registers; records the lifecycle calls it is told. */
public class GCloudAppLifecycleListener implements GCloudAppLifecycle.Observer {
    public static final List<String> calls = new ArrayList<>();

    public void onCreate(Activity activity, Bundle savedInstanceState) { calls.add("create"); }
    public void onStart() { calls.add("start"); }
    public void onResume() { calls.add("resume"); }
    public void onPause() { calls.add("pause"); }
    public void onStop() { calls.add("stop"); }
    public void onDestroy() { calls.add("destroy"); }
    public void onRestart() { calls.add("restart"); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public void onNewIntent(Intent intent) { }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
}
