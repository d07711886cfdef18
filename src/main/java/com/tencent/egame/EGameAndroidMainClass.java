/*
 * Answers screen notch and cutout questions for the Unity activity, and also detects a proxy,
 * restarts the app and returns the files directory. InitNotchSupport must run first. It registers
 * an insets listener that caches the latest WindowInsets in m_insets and sets m_init, and both the
 * Android P path and the NotchManager queries read that cache. On older Android,
 * GetWeatherDisplayCutout probes vendor flags in a fixed order and stores the match in phoneType,
 * which GetDisplayCutoutNotchSize uses to choose a size lookup. All state is static and shared.
 */
package com.tencent.egame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.kgvmp.notch.NotchManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class EGameAndroidMainClass {

    static String m_tag="Egame";
    /**
     * Latest insets from the listener set in InitNotchSupport; null until the first dispatch, and
     * the NotchManager queries receive it as it is.
     */
    static WindowInsets  m_insets;
    /**
     * Lets getNotchSizeWithAndroidP return 0 instead of reading m_insets before any insets have
     * arrived.
     */
    static boolean m_init=false;
    public static void InitNotchSupport()
    {
        NotchManager.getInstance().createNotchSupport(UnityPlayer.currentActivity);


        // The insets listener API exists only from Lollipop; below it m_init stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UnityPlayer.currentActivity.findViewById(android.R.id.content).getRootView()
                    .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            // Setting a listener replaces the view's own insets handling, so the
                            // default is run explicitly before caching.
                            v.onApplyWindowInsets(insets);
                            InitInsets(insets);
                            return insets;
                        }
                    });
        }
    }

    public static void InitInsets(WindowInsets mInset) {
        m_insets=mInset;
        m_init=true;
    }

    public static int GetTGPAWeatherDisplayCutout()
    {
        boolean has=NotchManager.getInstance().hasNotchSupport(UnityPlayer.currentActivity,m_insets);
        boolean hide=NotchManager.getInstance().isHideNotch(UnityPlayer.currentActivity);
        int[] size=NotchManager.getInstance().getDisplayRealSize(UnityPlayer.currentActivity);
        int backi;
        // Result is 0 when no notch is reported or it is hidden; otherwise it is the first element
        // of the real display size, or 1 when that array is missing or has fewer than two entries.
        if(!has || hide)
        {
            backi=0;
        }
        else
        {
            if(size != null && size.length > 1)
            {
                backi=size[0];
            }
            else
            {
                backi=1;
            }
        }
        Log.i(m_tag,"GetWeatherDisplayCutout    has:"+has+"   size:"+size);
        return backi;
    }

    public static int GetTGPADisplayCutoutNotchSize()
    {
        List<Rect> rects= NotchManager.getInstance().getNotchSize(UnityPlayer.currentActivity, m_insets);
        int backi=0;
        if(rects != null && rects.size() > 0)
        {
            Rect rect=rects.get(0);
            // For a normal rect top is less than bottom, so this is negative and the branch below
            // applies. For example, left 400, top 0, right 680, bottom 80 gives -80, then width
            // 280 and height 80, so the smaller value, 80, is returned. A zero-height or inverted
            // rect skips the branch and returns top minus bottom.
            backi=rect.top-rect.bottom;
            if(backi < 0)
            {
                int hengxiang=rect.left-rect.right;
                int shuxiang=rect.bottom-rect.top;
                hengxiang=Math.abs(hengxiang);
                shuxiang=Math.abs(shuxiang);
                backi=Math.min(hengxiang,shuxiang);
            }
        }
        Log.i(m_tag,"GetDisplayCutoutNotchSize    rects:"+rects+"   back："+backi);
        return backi;
    }

    public static int GetWeatherDisplayCutout()
    {
        DisplayMetrics dm=UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        int sdkvison=Build.VERSION.SDK_INT;
        int backi;
        // From Android P the cached insets decide the result: a positive safe-inset sum gives 1,
        // or the default display's heightPixels when the brand is exactly "vivo". A non-positive
        // sum is returned unchanged.
        if (sdkvison >= Build.VERSION_CODES.P) {
            String brand=Build.BRAND;
            int size=getNotchSizeWithAndroidP();
            if (size > 0) {
                backi=1;
                if(brand.equals("vivo"))
                {
                    DisplayMetrics mm=new DisplayMetrics();
                    Display display=UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
                    display.getMetrics(mm);
                    backi=mm.heightPixels;
                }
            }
            else
            {
                backi=size;
            }
        } else {
            // Before P, each probe below runs only while backI is still 0, so the first match wins
            // and fixes phoneType for GetDisplayCutoutNotchSize.
            String str = getProp("ro.miui.notch", "0");
            int backI = Integer.parseInt(str);
            Log.i(m_tag,
                    " xiaomi getProp   backI:" + str);
            int hide = Settings.Global.getInt(UnityPlayer.currentActivity.getContentResolver(), "force_black", 0);

            // A positive property counts only when force_black is not 1. If force_black is 1, the
            // parsed value is kept, the later probes are skipped because backI is nonzero, and
            // phoneType is left unchanged.
            if (backI > 0 && hide != 1) {
                phoneType = 1;
                backI = 1;
            }

            if (backI == 0 && UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                phoneType = 2;
                backI = 1;
            }


            if (backI == 0) {
                // Reflection failures, such as an absent class, are printed and leave backI at 0,
                // so the next probe still runs.
                try {
                    Class<?> ftFeature = UnityPlayer.currentActivity.getClassLoader().loadClass("android.util.FtFeature");
                    Method method = ftFeature.getMethod("isFeatureSupport", int.class);
                    boolean isSupport = (boolean) method.invoke(ftFeature, 0x00000020);
                    if (isSupport) {
                        // This probe returns the screen width in pixels rather than 1.
                        backI = dm.widthPixels;
                        phoneType = 3;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (backI == 0) {
                try {
                    ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
                    Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                    Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                    boolean ret = (boolean) get.invoke(HwNotchSizeUtil);
                    if (ret) {
                        backI = Settings.Secure.getInt(UnityPlayer.currentActivity.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
                        // The secure setting is inverted: a stored 0 gives 1 and a stored 1 gives
                        // 0. A missing setting reads as 0.
                        backI = 1 - backI;
                        phoneType = 4;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            backi = backI;
        }
        // On Android P and later phoneType is not changed here, so the log shows -1.
        Log.i(m_tag,"phoneType:"+phoneType+" dm.widthPixels:"+dm.widthPixels+"dm.heightPixels:"+dm.heightPixels);

        return backi;
    }

    private static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    /**
     * Lookups are cached, so reflection on SystemProperties happens once; a failed lookup leaves
     * them null and is retried on the next call.
     */
    private static Class<?> systemPro = null;
    private static Method sGetPro = null;

    private static String getProp(String key, String defvalue) {
        String backs = "";
        try {
            if (systemPro == null) {
                systemPro = Class.forName("android.os.SystemProperties");
                Log.i(m_tag,
                        "systemPro:" + (systemPro == null));
            }
            if (sGetPro == null) {
                sGetPro = systemPro.getMethod("get", new Class[]{String.class, String.class});
            }
            backs = (String) sGetPro.invoke(null, new Object[]{key, defvalue});
        } catch (Exception e) {
            Log.i(m_tag,"getProp:    ex" +e);
        } finally {
            // Any failure, including errors, falls back to an empty value
            Log.i(m_tag,
                    "getProp:    key" +key + "defvalue:" + defvalue + "  back:" + backs);
            return backs;
        }
    }

    private static int GetDisplayCutoutNotchSizeMi() {
        int backi=0;
        // getIdentifier returns 0 for a missing framework dimen, which leaves the result at 0.
        int rid = UnityPlayer.currentActivity.getResources().getIdentifier("notch_height", "dimen", "android");
        if (rid > 0) {
            backi=UnityPlayer.currentActivity.getResources().getDimensionPixelSize(rid);
        }
        return backi;
    }

    private static int GetDisplayCutoutNotchSizeOppo() {
        int backi=0;
        int rid = UnityPlayer.currentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (rid > 0) {
            backi=UnityPlayer.currentActivity.getResources().getDimensionPixelSize(rid);
        }
        return backi;
    }

    private static int GetDisplayCutoutNotchSizeVivo() {
        // A fixed -1 makes the fallback chain in GetDisplayCutoutNotchSize move on to the Huawei
        // lookup.
        return -1;
    }

    private  static int GetDisplayCutoutNotchSizeHuawei() {
        // Starts as {0, 0}, so every caught failure returns 0. On success, element 1 of the
        // reflected array is returned.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
            return ret[1];
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        }
        return ret[1];
    }

    public static int GetDisplayCutoutNotchSize()
    {
        int backi;
        // From P this is the safe-inset sum from the cached insets, or 0 before the listener has
        // fired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            backi=getNotchSizeWithAndroidP();
        }
        else {
            // A phoneType of -1 means no vendor was matched. Lookups then run in order until one
            // gives at least 1. The vivo step always gives -1, so a device with no Mi or Oppo
            // resource ends with the Huawei result, which is 0 on failure.
            if(phoneType ==-1)
            {
                backi=GetDisplayCutoutNotchSizeMi();
                if(backi < 1)
                {
                    backi=GetDisplayCutoutNotchSizeOppo();
                }

                if(backi < 1)
                {
                    backi=GetDisplayCutoutNotchSizeVivo();
                }

                if(backi < 1)
                {
                    backi=GetDisplayCutoutNotchSizeHuawei();
                }
            }
            else {
                switch (phoneType) {
                    case 1: {
                        backi=GetDisplayCutoutNotchSizeMi();
                    }
                    break;
                    case 2: {
                        backi=GetDisplayCutoutNotchSizeOppo();
                    }
                    break;
                    case 3:
                    {
                        // Vendor 3 has no size lookup and uses a fixed 80.
                        backi=80;
                    }
                    break;
                    case 4: {
                        backi=GetDisplayCutoutNotchSizeHuawei();
                    }
                    break;
                    default:
                    {
                        backi=-1;
                    }
                    break;
                }
            }
        }
        return backi;
    }

    /**
     * Stays -1 until a pre-P probe in GetWeatherDisplayCutout matches, then becomes 1 to 4 in
     * probe order.
     */
    private static int phoneType = -1;

    /**
     * A protocol counts only when both its host and port properties are set; https is checked only
     * if http did not match.
     */
    public static boolean isUsedProxy()
    {
        boolean ret=false;
        {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            if (host != null && port != null) {
                ret=true;
            }
        }
        if(!ret)
        {
            String host = System.getProperty("https.proxyHost");
            String port = System.getProperty("https.proxyPort");
            if (host != null && port != null) {
                ret=true;
            }
        }
        return ret;
    }

    public static void doRestart(int time) {
        int TIME=time;
        // The delay is clamped to at least 200 ms, so 50 becomes 200.
        if(TIME < 200)
        {
            TIME=200;
        }
        Log.i(m_tag,"doRestart:");

        Intent intent=UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
        PendingIntent restartIntent=PendingIntent.getActivity(UnityPlayer.currentActivity,0,intent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr=(AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

        // The alarm must be set before the process is killed, because nothing after killProcess
        // runs.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+TIME,restartIntent);

        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String GetAndroidFileDir()
    {
        Log.i(m_tag,"absolutePath:"+UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath());
        Log.i(m_tag,"path:"+UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getPath());
        Log.i(m_tag,"path:"+UnityPlayer.currentActivity.getApplicationContext().getCacheDir().getAbsolutePath());
        return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the sum of the four safe insets, so top 80 with the others 0 gives 80. It returns 0
     * when no insets are cached, no cutout is reported or the cutout has no bounding rects.
     * getDisplayCutout needs Android P, and each caller here checks for it first.
     */
    public static int getNotchSizeWithAndroidP()
    {
        int size = 0;
        if(m_init)
        {
            DisplayCutout cutout =m_insets.getDisplayCutout();
            if (cutout == null) {
                Log.e(m_tag,"非刘海屏手机");
            } else {
                List<Rect> rects = cutout.getBoundingRects();
                size = 0;
                if (rects == null || rects.size() == 0) {
                    Log.e(m_tag,"非刘海屏手机");
                } else {
                    size = cutout.getSafeInsetTop() +
                            cutout.getSafeInsetBottom() +
                            cutout.getSafeInsetLeft() +
                            cutout.getSafeInsetRight();
                    Log.e(m_tag,"rect size:" + rects.size());
                    for(Rect rect : rects){
                        Log.e(m_tag,
                                "cutout.getSafeInsetTop():" + cutout.getSafeInsetTop() +
                                        ", cutout.getSafeInsetBottom():" + cutout.getSafeInsetBottom()+
                                        ", cutout.getSafeInsetLeft():" + cutout.getSafeInsetLeft()+
                                        ", cutout.getSafeInsetRight():" + cutout.getSafeInsetRight()+
                                        ", cutout.rects:" + rect
                        );
                    }
                }
            }
        }
        return size;
    }

}
