/*
 * Drives an optional data-reporting library and a sensitive-info switch purely through classes and
 * methods looked up by name, so a missing library only produces log lines. The static block loads
 * a native library, and init reads a meta-data flag, calls initialize on the library's singleton
 * and then enables reporting. The shared tdmReportDisabled flag, set by a failed load, a failed
 * instance lookup or the meta-data value, makes the reporting calls return early. Every call
 * fetches the singleton again through getInstance rather than caching it.
 */
package com.tencent.egame.egamepolicy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EGamePolicyTDMHelper {
    private static final String EGame_POLICY_TDM_REPORT_DISABLE = "EGame_POLICY_TDM_REPORT_DISABLE";
    private static boolean tdmReportDisabled = false;
    private static final String MSDK_SENSITIVE_CLASS_V5 = "com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive";
    private static final String TDM_CLASS_NAME = "com.tencent.tdm.TDataMaster";
    private static final int TDM_SRC_ID = 2003;
    private static final String EGame_POLICY_ACTIVITY_EVENT_KEY = "action";
    private static final String EGame_POLICY_ACTIVITY_EVENT = "MSDK_POLICY_ACTIVITY_EVENT";

    static {
        try {
            System.loadLibrary("TDataMaster");
        } catch (Throwable e) {
            Log.w("EGamePolicy", "load TDM failed : " + e.getMessage());
            // Disables reporting from class load onward, until initTDM, if called, overwrites the
            // flag with the meta-data value.
            tdmReportDisabled = true;
        }
    }

    private static Object getTDMInstance() {
        Class<?> classTdm = null;
        Object tdm = null;
        try {
            classTdm = Class.forName(TDM_CLASS_NAME);
            Method getInstance = classTdm.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            tdm = getInstance.invoke(null);
        } catch (Exception e) {
            EGamePolicyLog.w("get TDM failed : " + e.getMessage());
            // Later reporting calls then return at once instead of repeating the lookup.
            tdmReportDisabled = true;
        }
        return tdm;
    }

    public static void init(Context context) {
        if (initTDM(context)) {
            enableReport(true);
        }
    }

    private static boolean initTDM(Context context) {
        Bundle bundle = EGamePolicyHelper.getMetaDataInActivity(context);
        // Overwrites any earlier value; getBoolean gives false when the key is absent, so
        // reporting stays on unless the meta-data asks otherwise.
        tdmReportDisabled = bundle.getBoolean(EGame_POLICY_TDM_REPORT_DISABLE);
        EGamePolicyLog.d(EGame_POLICY_TDM_REPORT_DISABLE + " : " + tdmReportDisabled);
        if (tdmReportDisabled) {
            return false;
        }
        EGamePolicyLog.i("initTDM start");
        try {
            Object tdm = getTDMInstance();
            if (tdm != null) {
                Method localInitialize = tdm.getClass().getMethod("initialize");
                localInitialize.invoke(tdm);
                return true;
            }
            EGamePolicyLog.d(" tdm is null");
        } catch (Exception e) {
            // Reflection wrappers such as InvocationTargetException often have no message of their
            // own, hence the fallback text.
            EGamePolicyLog.w(e.getMessage() == null ? "failed with invocation of initialize" : e.getMessage());
        }
        return false;
    }

    public static void enableDeviceInfo(boolean enabled) {
        try {
            EGamePolicyLog.i("enable device info : " + enabled);
            // This switch runs regardless of tdmReportDisabled, and its failure is logged at info
            // level only.
            Class<?> classSensitive = Class.forName(MSDK_SENSITIVE_CLASS_V5);
            Method localSetEnabled = classSensitive.getMethod("setCouldCollectSensitiveInfo", boolean.class);
            localSetEnabled.invoke(null, enabled);
        } catch (Exception e) {
            EGamePolicyLog.i("enable v5 device info failed : " + e.getMessage());
        }

        if (tdmReportDisabled) {
            return;
        }

        EGamePolicyLog.i("enableDeviceInfo start with " + enabled);
        try {
            Object tdm = getTDMInstance();
            if (tdm != null) {
                Method localEnableDeviceInfo = tdm.getClass().getMethod("enableDeviceInfo", boolean.class);
                localEnableDeviceInfo.invoke(tdm, enabled);
            } else {
                EGamePolicyLog.d(" tdm is null");
            }
        } catch (Exception e) {
            EGamePolicyLog.w(e.getMessage() == null ? "failed with invocation of enableDeviceInfo" : e.getMessage());
        }
    }

    public static void reportEvent(Map<String, String> eventInfo) {
        if (tdmReportDisabled) {
            return;
        }
        // eventInfo must be non-null, since toString runs before the try block.
        EGamePolicyLog.i("reportEvent start with srcID: " + TDM_SRC_ID + " evenInfo: " + eventInfo.toString());
        try {
            Object tdm = getTDMInstance();
            if (tdm != null) {
                // The lookup needs the exact parameter types int, String and Map; any other
                // signature ends in the catch.
                Method localReport = tdm.getClass().getMethod("reportEvent", int.class, String.class, Map.class);
                localReport.invoke(tdm, TDM_SRC_ID, EGame_POLICY_ACTIVITY_EVENT, eventInfo);
            } else {
                EGamePolicyLog.d("tdm is null");
            }
        } catch (Exception e) {
            EGamePolicyLog.w(e.getMessage() == null ? "failed with invocation of reportEvent" : e.getMessage());
        }
    }

    public static void enableReport(boolean enabled) {
        if (tdmReportDisabled) {
            return;
        }
        EGamePolicyLog.i("enableReport start with " + enabled);
        try {
            Object tdm = getTDMInstance();
            if (tdm != null) {
                Method localEnableReport = tdm.getClass().getMethod("enableReport", boolean.class);
                localEnableReport.invoke(tdm, enabled);
            } else {
                EGamePolicyLog.d("tdm is null");
            }
        } catch (Exception e) {
            EGamePolicyLog.w(e.getMessage() == null ? "failed with invocation of enableReport" : e.getMessage());
        }
    }

    public static Map<String, String> getEventMap(String action) {
        Map<String, String> eventMap = new HashMap<String, String>();
        // Builds a one-entry map keyed by "action", in the shape reportEvent accepts as eventInfo.
        eventMap.put(EGame_POLICY_ACTIVITY_EVENT_KEY, action);
        return eventMap;
    }

}
