// Stand-in for TDataMaster, the outside event-reporting SDK. EGamePolicyTDMHelper reaches it only
// by reflection; this keeps the called members and logs what each is given instead of sending it.
package com.tencent.tdm;

import android.util.Log;

import java.util.Map;

public class TDataMaster {
    private static final String TAG = "TDataMaster";
    private static final TDataMaster instance = new TDataMaster();

    private boolean initialized;
    private boolean reportEnabled;
    private boolean deviceInfoEnabled;

    public static TDataMaster getInstance() {
        return instance;
    }

    public void initialize() {
        initialized = true;
        Log.i(TAG, "initialize");
    }

    public void enableDeviceInfo(boolean enabled) {
        deviceInfoEnabled = enabled;
        Log.i(TAG, "enableDeviceInfo " + enabled);
    }

    public void enableReport(boolean enabled) {
        reportEnabled = enabled;
        Log.i(TAG, "enableReport " + enabled);
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> eventInfo) {
        if (!initialized || !reportEnabled) {
            Log.w(TAG, "reportEvent dropped, report not enabled: " + srcId + " " + eventName + " " + eventInfo);
            return;
        }
        Log.i(TAG, "reportEvent " + srcId + " " + eventName + " " + eventInfo + " deviceInfo=" + deviceInfoEnabled);
    }
}
