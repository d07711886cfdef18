/*
 * Runs EGame through its lifecycle with Robolectric and checks what each step leaves behind. It
 * also checks that the launch args come from the starting intent's URI and stay cleared.
 */
package com.tencent.egame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.egame.zmapi.ZMShareHandler;
import com.tencent.gcloud.GCloudAppLifecycleListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EGameLaunchTest {

    @Test
    public void launchRunsEachLifecycleStep() {
        // Both are static and outlive earlier tests, so they are reset before this launch is
        // counted.
        GCloudAppLifecycleListener.calls.clear();
        ZMShareHandler.zmApi = null;
        ActivityController<EGame> controller = Robolectric.buildActivity(EGame.class);
        EGame game = controller.get();
        game.setListener(path -> { });
        controller.setup();

        assertSame(game, UnityPlayer.currentActivity);
        assertNotNull(ZMShareHandler.zmApi);
        assertFalse(XGPushConfig.isPullUpOtherAppEnabled());
        assertFalse(ShadowLog.getLogsForTag(SystemInfo.TAG).isEmpty());
        View decor = game.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking checks only the three immersive flags; other visibility bits may also be set.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        WindowInsets insets = new WindowInsets.Builder().build();
        decor.dispatchApplyWindowInsets(insets);
        // m_insets must hold the dispatched object itself, not an equal one.
        assertSame(insets, EGameAndroidMainClass.m_insets);
        // the screenshot manager made in onCreate listens from resume to pause
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals(1, shadowOf(game.getContentResolver()).getContentObservers(images).size());

        controller.pause().stop().destroy();
        // After destroy the observer is gone, and the listener saw each lifecycle step once, in
        // order.
        assertTrue(shadowOf(game.getContentResolver()).getContentObservers(images).isEmpty());
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "destroy"),
                GCloudAppLifecycleListener.calls);
    }

    @Test
    public void launchArgsComeFromTheStartingUri() {
        String uri = "egame://open?room=7";
        ActivityController<EGame> controller = Robolectric.buildActivity(EGame.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        assertEquals(uri, EGame.GetLaunchArgs());
        // ClearLaunchArgs leaves the empty string. It stays empty after a second activity is set
        // up with the same URI and the first is restarted.
        EGame.ClearLaunchArgs();
        assertEquals("", EGame.GetLaunchArgs());

        Robolectric.buildActivity(EGame.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        controller.pause().stop().restart().start().resume();
        assertEquals("", EGame.GetLaunchArgs());
    }
}
