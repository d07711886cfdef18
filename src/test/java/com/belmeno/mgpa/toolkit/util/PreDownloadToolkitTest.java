/*
 * Robolectric tests for toolkit utilities: a config file that turns debug mode and logging on,
 * free-space reading and size formatting, and event reports posted encrypted to a local HTTP
 * server or handed to a callback. They also cover the crash proxy without its library, cached job
 * info read back against files on disk, and main-process detection. setUp initialises AppUtil for
 * each new application. tearDown resets debug mode, logging and the manager callback, because
 * these are static and would otherwise carry into later tests.
 */
package com.belmeno.mgpa.toolkit.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.CtrlRole;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.tgpa.bgdownload.PreDownloadConfig;
import com.belmeno.tgpa.bgdownload.core.PreDownloadJob;
import com.belmeno.tgpa.bgdownload.core.PreDownloadModel;
import com.belmeno.tgpa.bgdownload.crashsight.CrashSightProxy;
import com.belmeno.tgpa.bgdownload.report.EventReporter;
import com.belmeno.tgpa.bgdownload.storage.StorageUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadToolkitTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // As PreDownloadService.onCreate does; every test has a new application.
        AppUtil.init(app);
    }

    @After
    public void tearDown() {
        // These are static switches, so resetting them keeps one test's config from reaching
        // another.
        AppDataUtil.setDebugMode(false);
        LogUtil.enableLog(false);
        BgPreDownloadManager.getInstance().setBgPreDownloadCallback(null);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(UTF_8));
        }
    }

    /**
     * Scans the log entries Robolectric captured for the tag and matches both the level and the
     * exact message.
     */
    private static boolean logged(int level, String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void preDownloadConfigFileTurnsDebugAndLoggingOn() throws Exception {
        // There is no config file yet, so logging stays off and "before" must not appear in the
        // captured log.
        StorageUtil.loadPreDownloadConfig();
        LogUtil.d("T", "before");
        assertFalse(AppDataUtil.isDebugMode());

        File dir = new File(AppUtil.getTGPAPreDownloadDir());
        assertTrue(FileUtil.createOrExistsDir(dir));
        // The config file is read from the pre-download folder, and the next load picks it up.
        write(new File(dir, "preDownloadConfig.txt"), "{\"debug\":true,\"loggable\":true}");
        StorageUtil.loadPreDownloadConfig();
        LogUtil.d("T", "after");
        assertTrue(AppDataUtil.isDebugMode());
        assertFalse(logged(Log.DEBUG, "T", "before"));
        assertTrue(logged(Log.DEBUG, "T", "after"));
    }

    @Test
    public void freeStorageSizeIsReadFromExternalStorageAndFormatted() {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // Available blocks are 393216 of 4096 bytes, which is 1610612736 bytes, or 1.5 GB by 1024
        // steps. 1536 bytes likewise formats as 1.5KB.
        ShadowStatFs.registerStats(storage, 800000, 400000, 393216);
        long free = StorageUtil.getFreeStorageSize();
        assertEquals(393216L * 4096, free);
        assertEquals("1.5GB", StorageUtil.formatSize(free));
        assertEquals("1.5KB", StorageUtil.formatSize(1536));

        // Once the storage folder is gone, the size reads as -1, and -1 formats to the fixed text
        // checked below.
        assertTrue(storage.delete());
        assertEquals(-1L, StorageUtil.getFreeStorageSize());
        assertEquals("未知", StorageUtil.formatSize(-1));
    }

    /**
     * Undoes the report encryption: event_data is Base64 text under AES/CBC/PKCS5Padding. The key
     * is the bytes of EventReporter.aesKey, and the IV is the first 16 of those bytes, zero-padded
     * by Arrays.copyOf if the key is shorter.
     */
    private static JSONObject decryptEvent(JSONObject body) throws Exception {
        byte[] key = EventReporter.aesKey.getBytes(UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        byte[] data = cipher.doFinal(Base64.decode(body.getString("event_data"), Base64.DEFAULT));
        return new JSONObject(new String(data, UTF_8));
    }

    @Test
    public void eventsArePostedEncryptedToTheReportDomainOrHandedToTheDelegate() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 picks a free port. The handler queues each request body and answers 200 with no
        // body, since -1 means no content.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/predown/pd_data_report", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Bundle metaData = new Bundle();
            // The report domain comes from the application's meta-data, pointed here at the local
            // server.
            metaData.putString("TGPA.Domain", "http://127.0.0.1:" + server.getAddress().getPort());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;

            // A file event with true is expected to carry action "1", state "1" and the file's
            // name as pkgName.
            EventReporter.reportFileEvent(new File("a.pak"), true, "2");
            JSONObject body = new JSONObject(bodies.poll(10, SECONDS));
            assertEquals("TGPA_IN_GAME_PREDOWNLOAD", body.getString("event_name"));
            // The AES key, RSA-encrypted under the 1024-bit public key.
            assertEquals(128, Base64.decode(body.getString("key"), Base64.DEFAULT).length);
            JSONObject event = decryptEvent(body);
            assertEquals("1", event.getString("action"));
            assertEquals("a.pak", event.getString("pkgName"));
            assertEquals("1", event.getString("state"));
            assertEquals(app.getPackageName(), event.getString("game_name"));

            // reportState is expected to send action "2" with its second argument as errorCode.
            EventReporter.reportState("3", "4");
            event = decryptEvent(new JSONObject(bodies.poll(10, SECONDS)));
            assertEquals("2", event.getString("action"));
            assertEquals("4", event.getString("errorCode"));

            BlockingQueue<HashMap<String, String>> handed = new LinkedBlockingQueue<>();
            // Once a callback is set, events go to it instead of to the server.
            BgPreDownloadManager.getInstance().setBgPreDownloadCallback(new IBgPreDownloadCallback() {
                @Override
                public void reportInGamePreDownload(HashMap<String, String> map) {
                    handed.add(map);
                }

                @Override
                public void notifyCurrentBgDownloadInfo(String cachedData) {
                }

                @Override
                public void onTotalProgressChange(int progress) {
                }
            });
            EventReporter.reportState("5", "6");
            // poll does not wait here, so the map must already be queued: delivery to the callback
            // happens on the calling thread.
            assertEquals("6", handed.poll().get("errorCode"));
            // A one-second wait shows that no request reached the server.
            assertNull(bodies.poll(1, SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void crashSightProxyWithoutTheCrashLibraryOnlyWarns() {
        CrashSightProxy.init(app, false);
        CrashSightProxy.postException(new IllegalStateException("boom"));
        // Without the crash library on the classpath, init and postException only log this warning
        // and throw nothing.
        assertTrue(logged(Log.WARN, "TGPA-CSProxy", "CrashSight is not invalid."));
    }

    /**
     * Returns the fileList entry with that name, or null when none matches.
     */
    private static JSONObject byName(JSONObject info, String fileName) throws Exception {
        JSONArray files = info.getJSONArray("fileList");
        for (int i = 0; i < files.length(); i++) {
            if (fileName.equals(files.getJSONObject(i).getString("fileName"))) {
                return files.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void cachedJobReadsBackWithCompletedFilePresentOrMissing() throws Exception {
        String dir = AppUtil.getTGPAPreDownloadDir();
        BgPreDownloadManager.mConfig = new PreDownloadConfig(false, dir, 0L, "", CtrlRole.NONE, true);
        assertTrue(FileUtil.createOrExistsDir(new File(dir)));
        File done = new File(dir, "a.pak");
        write(done, "abc");
        // The job has a.pak of 3 bytes, matching the file just written, and b.pak of 5 bytes with
        // no file on disk, so totalSize is 3 + 5 = 8.
        PreDownloadJob job = PreDownloadJob.fromJson(new JSONObject("{\"pkgList\":["
                + "{\"pkg\":\"a.pak\",\"md5\":\"900150983cd24fb0d6963f7d28e17f72\",\"url\":\"http://localhost/a\",\"size\":3},"
                + "{\"pkg\":\"b.pak\",\"md5\":\"00\",\"url\":\"http://localhost/b\",\"size\":5}]}"));
        PreDownloadModel model = new PreDownloadModel();
        // Before any job is cached, the info reports only needBgPreDownload 0.
        assertEquals("{\"needBgPreDownload\":0}", model.getBgPreDownloadFromCache());

        // cacheJobInfo is private, so it is called through reflection.
        Method cacheJobInfo = PreDownloadModel.class.getDeclaredMethod("cacheJobInfo", PreDownloadJob.class);
        cacheJobInfo.setAccessible(true);
        cacheJobInfo.invoke(model, job);
        model.saveCachedPkg(job.getTaskByFileName("a.pak"));
        model.saveCachedPkg(job.getTaskByFileName("b.pak"));
        JSONObject info = new JSONObject(model.getBgPreDownloadFromCache());
        assertEquals(1, info.getInt("needBgPreDownload"));
        assertEquals(8, info.getLong("totalSize"));
        // a.pak exists on disk and is reported COMPLETE at 100, while b.pak stays CREATED.
        assertEquals("COMPLETE", byName(info, "a.pak").getString("downloadStatus"));
        assertEquals(100, byName(info, "a.pak").getInt("progress"));
        assertEquals("CREATED", byName(info, "b.pak").getString("downloadStatus"));

        // Status is worked out from the disk when the info is read, so deleting the finished file
        // turns a.pak to FAILED at progress 0.
        assertTrue(done.delete());
        info = new JSONObject(model.getBgPreDownloadFromCache());
        assertEquals("FAILED", byName(info, "a.pak").getString("downloadStatus"));
        assertEquals(0, byName(info, "a.pak").getInt("progress"));
    }

    @Test
    public void onlyThePackageNamedProcessIsMain() {
        assertTrue(AppUtil.isMainProcess());
        // A process name with a suffix after the package name no longer counts as the main
        // process.
        ShadowApplication.setProcessName(app.getPackageName() + ":predownload");
        assertFalse(AppUtil.isMainProcess());
    }
}
