/*
 * Tests EGame's static entry points on a set-up activity: permission requests and how their
 * results reach an IEGameCallback, and screenshot detection from media store rows. It also covers
 * saving a picture as JPEG through a content provider, URL and settings intents, closing,
 * notification checks, the brand check and the clipboard. Rec records every callback and listener
 * call in one list. Media is registered under the authority "media", and NoKill turns the process
 * kill into an exception.
 */
package com.tencent.egame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.huawei.system.BuildEx;
import com.tencent.egame.ScreenShotListener.OnScreenShotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EGameTest {
    static final String CAM = "android.permission.CAMERA";
    static final String SHOT = "/sdcard/Pictures/Screenshots/Screenshot_1.png";

    /**
     * One list keeps permission answers and screenshot paths in the order they arrived.
     */
    static class Rec implements IEGameCallback, OnScreenShotListener {
        final List<String> got = new ArrayList<>();
        public void allow(String p) { got.add("allow"); }
        public void deny(String p) { got.add("deny"); }
        public void denyAndNotAskAgain(String p) { got.add("denyAndNotAskAgain"); }
        public void onShot(String path) { got.add(path); }
    }

    /** The media store: query answers with the newest image row; an inserted image is written to one file. */
    public static class Media extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; the test sets these fields and
         * reads opened afterwards.
         */
        static MatrixCursor newest;
        static File saved;
        static ParcelFileDescriptor opened;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return newest; }
        public String getType(Uri u) { return null; }
        /**
         * Any insert gets the URI with "1" appended; openFile then opens Media.saved in the
         * requested mode and keeps the descriptor.
         */
        public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return opened = ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** CloseEgameActivity kills the process and exits right after finishing: stop it there. */
    @Implements(android.os.Process.class)
    public static class NoKill extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) { throw new IllegalStateException("killProcess"); }
    }

    /**
     * Runs the main looper's queued tasks, where content observer callbacks are delivered.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void permissionsAskOnceAndRouteTheResult() {
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        Rec r = new Rec();
        // hasPermission gives 2 before any request, 0 after a denial with a rationale and 1 once
        // granted. The first request goes out with code 101.
        assertEquals(2, EGame.hasPermission(CAM));
        EGame.RequestAndroidPermission(CAM, r, true, 60);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[]{CAM}, asked.requestedPermissions);
        EGame.RequestAndroidPermission(CAM, r, false, 60); // inside the window: allow at once
        a.onRequestPermissionsResult(100, new String[]{CAM}, new int[]{-1}); // not ours
        a.onRequestPermissionsResult(101, new String[]{CAM}, new int[]{-1}); // "don't ask again" ticked
        a.onRequestPermissionsResult(101, new String[]{CAM}, new int[]{0}); // callback used up
        // Only the immediate allow and the result with "don't ask again" ticked reached r; the
        // foreign code and the second result added nothing.
        assertEquals(List.of("allow", "denyAndNotAskAgain"), r.got);

        EGame.RequestAndroidPermission(CAM, r, true, 60);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAM, true);
        // With a rationale to show, a denial answers deny.
        a.onRequestPermissionsResult(101, new String[]{CAM}, new int[]{-1}); // denied once
        assertEquals(0, EGame.hasPermission(CAM));
        // A request while hasPermission reports 0 answers denyAndNotAskAgain at once, and one made
        // after the grant answers allow; these are the last two entries.
        EGame.RequestAndroidPermission(CAM, r, true, 60);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAM);
        assertEquals(1, EGame.hasPermission(CAM));
        EGame.RequestAndroidPermission(CAM, r, true, 60);
        assertEquals(List.of("allow", "denyAndNotAskAgain", "deny", "denyAndNotAskAgain", "allow"), r.got);
    }

    void newImage(String path, long taken) {
        newImage(path, taken, 0);
    }

    /**
     * Replaces the provider's answer with one row (path, datetaken, date_added) and closes the old
     * cursor. It then notifies a child of the images URI and idles, so the observer handles this
     * row before the next.
     */
    void newImage(String path, long taken, long added) {
        if (Media.newest != null) Media.newest.close();
        Media.newest = new MatrixCursor(new String[]{"_data", "datetaken", "date_added"});
        Media.newest.addRow(new Object[]{path, taken, added});
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9"), null);
        idle();
    }

    @Test
    public void screenshotRowsReachTheListenerWhileListening() throws InterruptedException {
        Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<EGame> c = Robolectric.buildActivity(EGame.class).setup();
        Rec r = new Rec();
        c.get().setListener(r);
        c.get().UnityStartScreenShotListen();
        idle();
        long now = System.currentTimeMillis();
        newImage("/sdcard/DCIM/Camera/IMG_1.jpg", now);
        newImage("/sdcard/Pictures/Screenshots/old.png", now - 60000);
        newImage(SHOT, now);
        newImage(SHOT, now);
        // Of the four rows only SHOT is reported; the camera path, the screenshot taken 60 seconds
        // ago and the repeat of the same path are skipped.
        assertEquals(List.of(SHOT), r.got);

        c.pause();
        // Listening is paused, so this row is not reported.
        newImage("/sdcard/Screenshots/2.png", System.currentTimeMillis());
        // Listening starts again well inside a second; a row with only date_added names that second.
        while (System.currentTimeMillis() % 1000 < 100 || System.currentTimeMillis() % 1000 > 700) Thread.sleep(10);
        long resumed = System.currentTimeMillis() / 1000;
        c.resume();
        // With datetaken 0 the row is judged by date_added, in seconds, here the second listening
        // resumed in, and it is reported.
        newImage("/sdcard/Screenshots/added.png", 0, resumed);
        newImage("/sdcard/Screenshots/3.png", System.currentTimeMillis());
        c.get().UnityStopScreenShotListen();
        idle();
        // After UnityStopScreenShotListen this row is not reported.
        newImage("/sdcard/Screenshots/4.png", System.currentTimeMillis());
        assertEquals(List.of(SHOT, "/sdcard/Screenshots/added.png", "/sdcard/Screenshots/3.png"), r.got);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savePictureWritesJpegAndSendsTip() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        Media.saved = new File(a.getCacheDir(), "saved.jpg");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Method save = EGame.class.getDeclaredMethod("AnDroidSavePicToLocal", byte[].class);
        save.setAccessible(true);
        save.invoke(a, (Object) png.toByteArray());
        // Waits up to 100 rounds of 50 ms, 5 seconds, for the tip that marks the save as done.
        for (int i = 0; i < 100 && tips().isEmpty(); i++) Thread.sleep(50);
        byte[] jpeg = Files.readAllBytes(Media.saved.toPath());
        // The second byte of a JPEG start marker is 0xD8, and a decoded height of 6 shows the 8 by
        // 6 image came through. The provider's descriptor is closed after writing.
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(6, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
        assertFalse(Media.opened.getFileDescriptor().valid());
        // the saving thread ends once its tip is sent
        for (int i = 0; i < 100 && savers() > 0; i++) Thread.sleep(50);
        assertEquals(0, savers());

        // Bytes that are not an image get no tip of their own: after half a second only the first
        // tip is logged.
        save.invoke(a, (Object) "no image".getBytes());
        Thread.sleep(500);
        assertEquals(List.of("UnitySendMessage UICanvas.ShowMobilePlatformTip(639400073)"), tips());
    }

    /**
     * Counts live threads with a stack frame in an EGame inner or anonymous class, whose names
     * start with "EGame$".
     */
    static long savers() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(EGame.class.getName() + "$"))).count();
    }

    /**
     * Messages captured by ShadowLog under the tag "UnityPlayer".
     */
    static List<String> tips() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("UnityPlayer")) l.add(i.msg);
        return l;
    }

    @Test
    @Config(shadows = NoKill.class)
    public void openUrlSettingsAndClose() {
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        EGame.OpenUrl("https://example.test/news?id=1");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.test/news?id=1", view.getDataString());
        // The settings intent carries the app's package URI and FLAG_ACTIVITY_NEW_TASK.
        EGame.JumpToSelfSetting(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tencent.egame", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(a.isFinishing());
        // The activity is already finishing when the kill throws, so the finish comes first.
        assertThrows(IllegalStateException.class, EGame::CloseEgameActivity);
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationsHarmonyAndClipboard() {
        EGame a = Robolectric.buildActivity(EGame.class).setup().get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(EGame.areNotificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(EGame.areNotificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(true);
        nm.createNotificationChannel(new NotificationChannel("news", "news", NotificationManager.IMPORTANCE_NONE));
        // A channel with IMPORTANCE_NONE makes the check false even though notifications are
        // enabled.
        assertFalse(EGame.areNotificationsEnabled());

        assertFalse(EGame.isHarmonyOs());
        BuildEx.brand = "harmony";
        // isHarmonyOs follows BuildEx.brand; the brand is set back afterwards because the field is
        // static.
        assertTrue(EGame.isHarmonyOs());
        assertEquals(0, EGame.hasPermission(CAM)); // no "never ask" answer on Harmony
        BuildEx.brand = "EMUI";

        ClipboardTools.clipboard = null;
        // With no clipboard the text comes back as the string "null".
        assertEquals("null", ClipboardTools.getTextFromClipboard());
        ClipboardTools.copyTextToClipboard(a, "room 42");
        assertEquals("room 42", ClipboardTools.getTextFromClipboard());
    }
}
