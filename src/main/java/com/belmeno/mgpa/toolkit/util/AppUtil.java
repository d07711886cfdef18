package com.belmeno.mgpa.toolkit.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.io.File;
import java.util.List;

/**
 * The app's context, its folders, meta-data and process.
 */
public class AppUtil {

    /**
     * Folder under the app's external files that holds the pre-downloaded files
     */
    private static final String TGPA_PRE_DOWNLOAD_DIR = "TGPAPreDownload";

    private static Context sContext;

    /**
     * 保存应用的 Context
     *
     * @param context any context of the app; its application context is kept
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    /**
     * 获取应用的 Context
     *
     * @return the context given to {@link #init(Context)}; before it, the running application
     * (a class may need the context in a static block before init is called), or null
     */
    public static Context getAppContext() {
        if (sContext != null) {
            return sContext;
        }
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application instanceof Context ? (Context) application : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return the app's package name, or null without a context
     */
    public static String getGamePackageName() {
        Context context = getAppContext();
        return context == null ? null : context.getPackageName();
    }

    /**
     * 应用的外部 files 目录（不可用时为内部 files 目录）
     *
     * @return absolute path, or null without a context
     */
    public static String getAppExFilesDir() {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 预下载文件的保存目录，不会在此创建
     *
     * @return absolute path, or null without a context
     */
    public static String getTGPAPreDownloadDir() {
        String filesDir = getAppExFilesDir();
        return filesDir == null ? null : filesDir + File.separator + TGPA_PRE_DOWNLOAD_DIR;
    }

    /**
     * 读取 application 的 meta-data
     *
     * @param key meta-data name
     * @return its string value, or null when absent
     */
    public static String GetMetaString(String key) {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否主进程：进程名等于包名。PreDownloadService 运行在 ":predownload" 进程，不是主进程。
     *
     * @return false in any other process, or when the process name can't be told
     */
    public static boolean isMainProcess() {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        return context.getPackageName().equals(getProcessName(context));
    }

    private static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
