/*
 * Calls the static helpers of EGameAndroidMainClass against a set-up EGame activity. It covers the
 * notch queries after window insets are dispatched to the root view, proxy detection from JVM
 * system properties, the restart alarm and process kill, and the files directory.
 */
package com.tencent.egame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EGameAndroidMainClassTest {

    /**
     * The five notch queries in a fixed order, so one array compare checks them all.
     */
    int[] notch() {
        return new int[]{EGameAndroidMainClass.GetTGPAWeatherDisplayCutout(), EGameAndroidMainClass.GetTGPADisplayCutoutNotchSize(),
                EGameAndroidMainClass.GetWeatherDisplayCutout(), EGameAndroidMainClass.GetDisplayCutoutNotchSize(),
                EGameAndroidMainClass.getNotchSizeWithAndroidP()};
    }

    @Test
    public void notchQueriesFollowTheDispatchedInsets() {
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        View root = a.findViewById(android.R.id.content).getRootView();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertArrayEquals(new int[]{0, 0, 0, 0, 0}, notch());

        // A cutout with an 80-pixel top inset and a 280 by 80 bounding rect gives the real screen
        // width, 80, 1, 80 and 80. Another build brand then makes GetWeatherDisplayCutout return
        // the display height instead of 1.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        Point real = new Point();
        a.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertArrayEquals(new int[]{real.x, 80, 1, 80, 80}, notch());
        ShadowBuild.setBrand("vivo");
        assertEquals(a.getResources().getDisplayMetrics().heightPixels, EGameAndroidMainClass.GetWeatherDisplayCutout());
        // The global setting force_black at 1 turns GetTGPAWeatherDisplayCutout to 0.
        Settings.Global.putInt(a.getContentResolver(), "force_black", 1);
        assertEquals(0, EGameAndroidMainClass.GetTGPAWeatherDisplayCutout());
    }

    @Test
    public void proxyRestartAndFileDir() {
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        assertFalse(EGameAndroidMainClass.isUsedProxy());
        System.setProperty("https.proxyHost", "127.0.0.1");
        // A proxy host alone is not enough; only a host with a port counts. These properties are
        // JVM-wide, so they are cleared afterwards.
        assertFalse(EGameAndroidMainClass.isUsedProxy());
        System.setProperty("https.proxyPort", "8888");
        assertTrue(EGameAndroidMainClass.isUsedProxy());
        System.clearProperty("https.proxyHost");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        assertTrue(EGameAndroidMainClass.isUsedProxy());
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyPort");

        long before = System.currentTimeMillis();
        // The alarm is of type RTC, falls 200 ms after the call (checked against times taken
        // before and after) and targets EGame. The activity then finishes and the process is
        // marked killed.
        EGameAndroidMainClass.doRestart(50);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 200 && alarm.triggerAtTime <= System.currentTimeMillis() + 200);
        assertEquals(EGame.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        assertEquals(a.getFilesDir().getAbsolutePath(), EGameAndroidMainClass.GetAndroidFileDir());
    }
}
