/*
 * Wraps a crash-reporting library that is reached only by reflection, so the app runs whether or
 * not that library is on the classpath. checkAvailable looks up the reporting class and its static
 * methods once and caches them in static fields. It sets the initialized flag only when the class
 * and the init method were found. init sets the server URL, starts the reporter and copies the
 * common report parameters as user data. Every other entry point returns without doing anything
 * until the flag is set. Each reflective call catches every Throwable and only logs it.
 */
package com.belmeno.tgpa.bgdownload.crashsight;

import android.app.Application;
import android.content.Context;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.RefInvokeUtil;
import com.belmeno.tgpa.bgdownload.report.EventReporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CrashSightProxy {
    /**
     * Set only by a successful checkAvailable and never cleared, so later checkAvailable calls
     * skip the lookups.
     */
    private static boolean initialized;

    private static Class<?> crashReportClass;

    /**
     * Only crashReportClass and initCrashReportMethod are checked for null. If any other lookup
     * came back null, its invoke throws and the error is caught and logged in the wrapper method.
     */
    private static Method setServerUrlMethod;

    private static Method setUserIdMethod;

    private static Method initCrashReportMethod;

    private static Method postExceptionMethod;

    private static Method putUserDataMethod;

    /**
     * Copies every entry that EventReporter.fillCommonParams puts into a fresh map into the
     * reporter, one putUserData call per key.
     */
    private static void putExtraUserData(Application application) {
        if (!initialized) {
            return;
        }
        HashMap<String, String> buffer = new HashMap<>();
        EventReporter.fillCommonParams(buffer);
        for (String key : buffer.keySet()) {
            CrashSightProxy.putUserData(application, key, buffer.get(key));
        }
    }

    /**
     * Order matters: the server URL is set before initCrashReport so the reporter starts with it,
     * and the user data is added only after the reporter has started.
     */
    public static void init(Application application, boolean debug) {
        if (!CrashSightProxy.checkAvailable()) {
            LogUtil.w("TGPA-CSProxy", "CrashSight is not invalid.");
            return;
        }
        try {
            CrashSightProxy.setServerUrl("https://android.crashsight.qq.com/rqd/pb/async");
            CrashSightProxy.initCrashReport(application, "YOUR_CRASHSIGHT_APP_ID", debug);
            CrashSightProxy.putExtraUserData(application);
        } catch (Throwable e) {
            LogUtil.d("TGPA-CSProxy", "use CrashSight error.");
            e.printStackTrace();
        }
    }

    public static void putUserData(Context application, String key, String value) {
        if (!initialized) {
            return;
        }
        try {
            // These are static methods, so Method.invoke ignores the crashReportClass receiver
            // argument; any receiver would do.
            putUserDataMethod.invoke(crashReportClass, application, key, value);
        } catch (Throwable ignored) {
            LogUtil.d("TGPA-CSProxy", "use CrashSight putUserData error.");
        }
    }

    public static void initCrashReport(Context application, String appId, boolean debug) {
        if (!initialized) {
            return;
        }
        try {
            initCrashReportMethod.invoke(crashReportClass, application, appId, debug);
        } catch (Throwable ignored) {
            LogUtil.d("TGPA-CSProxy", "use CrashSight initCrashReport error.");
        }
    }

    public static void setServerUrl(String url) {
        if (!initialized) {
            return;
        }
        try {
            setServerUrlMethod.invoke(crashReportClass, url);
        } catch (Throwable ignored) {
            LogUtil.d("TGPA-CSProxy", "use CrashSight setServerUrl error.");
        }
    }

    public static void postException(Throwable e) {
        if (!initialized) {
            return;
        }
        try {
            // The arguments match the signature looked up in checkAvailable: an int category of 4,
            // the message, the localized message, the full stack text and no extra map. Both
            // messages may be null.
            postExceptionMethod.invoke(
                    crashReportClass,
                    4, e.getMessage(),
                    e.getLocalizedMessage(),
                    CrashSightProxy.stackTraceToString(e),
                    null);

        } catch (Throwable ignored) {
            LogUtil.d("TGPA-CSProxy", "use CrashSight postException error.");
        }
    }

    /**
     * Returns true immediately once cached. A failed lookup leaves initialized false, so each
     * later call repeats the reflective search.
     */
    private static boolean checkAvailable() {
        if (initialized) {
            return true;
        }
        try {
            crashReportClass = RefInvokeUtil.getClassForName("com.uqm.crashsight.crashreport.CrashReport");
            setServerUrlMethod = RefInvokeUtil.getClassMethod(crashReportClass, "setServerUrl", new Class[]{String.class});
            setUserIdMethod = RefInvokeUtil.getClassMethod(crashReportClass, "setUserId", new Class[]{String.class});
            initCrashReportMethod = RefInvokeUtil.getClassMethod(crashReportClass, "initCrashReport", new Class[]{Context.class, String.class, Boolean.TYPE});
            postExceptionMethod = RefInvokeUtil.getClassMethod(crashReportClass, "postException", new Class[]{Integer.TYPE, String.class, String.class, String.class, Map.class});
            putUserDataMethod = RefInvokeUtil.getClassMethod(crashReportClass, "putUserData", new Class[]{Context.class, String.class, String.class});
            if (crashReportClass == null || initCrashReportMethod == null) {
                LogUtil.e("TGPA-CSProxy", "check CrashSight error, please check the crashsight version!.");
            } else {
                initialized = true;
                return true;
            }
        } catch (Throwable e) {
            LogUtil.w("TGPA-CSProxy", "check CrashSight exception, maybe the app haven't intergrated it!.");
        }
        return false;
    }

    /**
     * Prints the full trace, including causes, into an in-memory writer. The value is read before
     * the finally block closes both writers.
     */
    private static String stackTraceToString(Throwable tr) {
        StringWriter writer = null;
        PrintWriter pw = null;
        try {
            writer = new StringWriter();
            pw = new PrintWriter(writer);
            tr.printStackTrace(pw);
            return writer.toString();
        } catch (Exception ignored) {

        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception ignored) {

            }
        }
        return "";
    }

}
