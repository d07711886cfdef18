/*
 * Drives PreDownloadService end to end through the fixture. Each test puts files in the served
 * folder, sets the server object's answers, sends transaction codes and checks the client's event
 * strings, the files in the predownload directory and the state BgPreDownloadManager reports. The
 * codes used are 1 for the version, 2 start, 3 pause, 4 delete and 5 file info, while 6 and 7
 * register and unregister the callback.
 */
package com.belmeno.tgpa.bgdownload.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.CtrlRole;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.tgpa.bgdownload.PreDownloadConfig;
import com.belmeno.tgpa.bgdownload.PreDownloadJobInfo.PreDownloadPkgInfo;
import com.belmeno.tgpa.bgdownload.core.PreDownloadPkg.DownloadStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PreDownloadServiceTest extends PreDownloadFixture {
    /**
     * Lets the job run on a mobile network, which is what Robolectric reports; with "{}" the job
     * ends with onFail state 4.
     */
    static final String MOBILE = "{\"canDownloadMobile\":true}";
    static final BgPreDownloadManager manager = BgPreDownloadManager.getInstance();

    static File downloaded(String name) {
        return new File(AppUtil.getTGPAPreDownloadDir(), name);
    }

    @Test
    public void getVersionAnswersOneAndTheClientReadsARemoteEvent() throws Exception {
        // The reply starts with the exception header, which must be read before the version int.
        android.os.Parcel reply = call(1, data -> { });
        reply.readException();
        assertEquals(1, reply.readInt());

        // Transacting on the client stub with its own token and code 1 shows the parcel carries
        // the event id first, then the params.
        android.os.Parcel data = android.os.Parcel.obtain();
        data.writeInterfaceToken(CLIENT);
        data.writeString("onPause");
        data.writeString("{}");
        assertTrue(client.transact(1, data, reply, 0));
        assertEquals(List.of("onPause {}"), events);
    }

    @Test
    public void startPreDownloadDownloadsAndChecksTheJobFiles() throws Exception {
        file("a.pak", 300_000);
        file("b.pak", 5_000);
        startPreDownload(MOBILE);
        await("onStart");
        assertEquals("onComplete {\"state\":\"1\"}", await("onComplete"));
        for (String name : new String[] {"a.pak", "b.pak"}) {
            assertArrayEquals(Files.readAllBytes(new File(folder, name).toPath()), Files.readAllBytes(downloaded(name).toPath()));
        }
        for (PreDownloadPkgInfo pkg : manager.getTasks().fileTasks) {
            assertEquals(DownloadStatus.COMPLETE, pkg.status);
        }
        // After completion the manager reports no need for a background download, and it reports
        // each file as COMPLETE.
        JSONObject query = new JSONObject(manager.queryTask(true));
        assertEquals(0, query.getInt("needBgPreDownload"));
        assertEquals("COMPLETE", query.getJSONArray("fileList").getJSONObject(1).getString("downloadStatus"));

        // the game moves a file into its Paks folder: the cached info still counts it done
        Field pakDir = PreDownloadModel.class.getDeclaredField("pakDir"); // set once per class load
        pakDir.setAccessible(true);
        File paks = new File((String) pakDir.get(null));
        assertTrue(paks.mkdirs());
        assertTrue(downloaded("a.pak").renameTo(new File(paks, "a.pak")));
        JSONObject cached = new JSONObject(new PreDownloadModel().getBgPreDownloadFromCache());
        assertEquals(0, cached.getInt("needBgPreDownload"));
        assertEquals("COMPLETE", cached.getJSONArray("fileList").getJSONObject(0).getString("downloadStatus"));
        // The Paks folder is not under the temporary folder, so the moved file is removed here
        // lest later tests find it.
        assertTrue(new File(paks, "a.pak").delete());
    }

    @Test
    public void fileWithWrongMd5FailsAndTheJobFails() throws Exception {
        List<String> errorCodes = new CopyOnWriteArrayList<>();
        manager.setBgPreDownloadCallback(new IBgPreDownloadCallback() {
            public void reportInGamePreDownload(HashMap<String, String> map) {
                errorCodes.add(map.get("errorCode"));
            }
            public void notifyCurrentBgDownloadInfo(String cachedData) { }
            public void onTotalProgressChange(int progress) { }
        });
        file("a.pak", 5_000);
        file("b.pak", 6_000);
        // Only a.pak gets a wrong md5: the job fails with errorCode 6 and a.pak is FAILED and
        // removed, while b.pak still completes and stays; the in-game report carries -1002.
        server.wrongMd5.add("a.pak");
        startPreDownload(MOBILE);
        assertEquals("onFail {\"errorCode\":\"6\"}", await("onFail"));
        for (PreDownloadPkgInfo pkg : manager.getTasks().fileTasks) {
            assertEquals(pkg.fileName.equals("a.pak") ? DownloadStatus.FAILED : DownloadStatus.COMPLETE, pkg.status);
        }
        assertFalse(downloaded("a.pak").exists());
        assertTrue(downloaded("b.pak").exists());
        assertTrue(errorCodes.contains("-1002"));
    }

    @Test
    public void badConfigAndLowerRoleAreRefused() throws Exception {
        startPreDownload("{not json");
        assertEquals("onFail {\"errorCode\":\"1\"}", await("onFail"));
        String dir = AppUtil.getTGPAPreDownloadDir();
        // Once the manager is initialised with role GAME, init with MYSELF returns false. A start
        // request then fails with the same errorCode 1 as a malformed config.
        assertTrue(manager.init(new PreDownloadConfig(true, dir, 0, "", CtrlRole.GAME, false)));
        assertFalse(manager.init(new PreDownloadConfig(true, dir, 0, "", CtrlRole.MYSELF, false)));
        startPreDownload(MOBILE);
        assertEquals("onFail {\"errorCode\":\"1\"}", await("onFail"));
    }

    @Test
    public void pausePreDownloadPausesAndStartPreDownloadResumes() throws Exception {
        file("a.pak", 400_000);
        // A 400,000-byte file sent with 30 ms between chunks keeps the download running long
        // enough for the pause (code 3) to land mid-transfer.
        server.chunkDelayMillis = 30;
        startPreDownload(MOBILE);
        await("onStart");
        call(3, data -> { });
        assertEquals("onPause {\"state\":\"1\"}", await("onPause"));
        assertEquals(DownloadStatus.PAUSE, manager.getTasks().fileTasks.get(0).status);
        server.chunkDelayMillis = 0;
        startPreDownload(MOBILE);
        await("onStart");
        assertEquals("onComplete {\"state\":\"1\"}", await("onComplete"));
        // The resumed file must be byte-identical to the served one, so pausing and resuming lose
        // no data.
        assertArrayEquals(Files.readAllBytes(new File(folder, "a.pak").toPath()), Files.readAllBytes(downloaded("a.pak").toPath()));
    }

    @Test
    public void getPreDownloadFilesInfoSendsTheJobSummary() throws Exception {
        file("a.pak", 1_000);
        call(5, data -> { });
        // "onFileInfo " is 11 characters, so substring(11) leaves the JSON. The second request
        // needs its own event, because await moved past the first.
        assertEquals(1_000, new JSONObject(await("onFileInfo").substring(11)).getLong("totalSize"));
        call(5, data -> { });
        assertEquals("a.pak", new JSONObject(await("onFileInfo").substring(11)).getJSONArray("fileList").getJSONObject(0).getString("fileName"));
    }

    @Test
    public void deletePreDownloadFilesDeletesNamedThenAllCompletedFiles() throws Exception {
        file("a.pak", 1_000);
        file("b.pak", 2_000);
        startPreDownload(MOBILE);
        await("onComplete");
        // An unknown name is skipped and only a.pak is deleted; a null array then deletes every
        // completed file, here b.pak.
        call(4, data -> data.writeStringArray(new String[] {"none.pak", "a.pak"}));
        assertFalse(downloaded("a.pak").exists());
        assertTrue(downloaded("b.pak").exists());
        call(4, data -> data.writeStringArray(null));
        assertFalse(downloaded("b.pak").exists());
    }

    @Test
    public void unregisterCallbackStopsEventsAndCloseBroadcastPausesThenUnbinds() throws Exception {
        // Code 7 unregisters the client, so the bad config's failure sends no event to the list.
        call(7, data -> { });
        startPreDownload("{not json");
        assertTrue(events.isEmpty());
        call(6, data -> data.writeStrongBinder(client));
        file("a.pak", 400_000);
        server.chunkDelayMillis = 30;
        startPreDownload(MOBILE);
        await("onStart");
        // The broadcast is delivered only when the main looper runs. It pauses the job with state
        // 2, unlike the state 1 that code 3 gives.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PreDownloadService.ACTION_CLOSE_PRE_DOWNLOAD));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPause {\"state\":\"2\"}", await("onPause"));
        assertFalse(events.toString().contains("onUnbind"));
        // onUnbind comes only after the main looper's clock moves ahead by a second, and its
        // params are empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onUnbind ", await("onUnbind"));
    }

    String endOfJob(String config) throws Exception {
        // A fresh job per call keeps one run's outcome from carrying into the next within the same
        // test.
        PreDownloadCore.getInstance().job = new PreDownloadJob();
        startPreDownload(config);
        return await("onComplete|onFail");
    }

    @Test
    public void serverAnswersAndDeviceStateEndTheJob() throws Exception {
        // the server's speed cap holds for its job only
        server.maxSpeed = 200;
        // No files are served yet, so the job completes with state 2 rather than 1.
        assertEquals("onComplete {\"state\":\"2\"}", endOfJob(MOBILE));
        assertEquals(200, BgPreDownloadManager.mConfig.getJobLimitedSpeed());
        assertEquals(0, BgPreDownloadManager.mConfig.getLimitedSpeed());
        server.maxSpeed = 0;
        file("a.pak", 1_000);
        // A nonzero ret from the server fails the job with errorCode 6, and isDownload false then
        // ends it with state 5.
        server.ret = 1;
        assertEquals("onFail {\"errorCode\":\"6\"}", endOfJob(MOBILE));
        // a request made without a callback fails quietly
        new PreDownloadResponseHandler(new RequestTask(new PreDownloadModel(), null)).onError(new java.io.IOException("down"));
        server.ret = 0;
        server.isDownload = false;
        assertEquals("onFail {\"state\":\"5\"}", endOfJob(MOBILE));
        server.isDownload = true;
        server.retryIntervalTime = 30;
        // A retry interval fails the job with errorCode 3 and passes the 30 seconds on as
        // delaySeconds.
        assertEquals("onFail {\"errorCode\":\"3\",\"delaySeconds\":30}", endOfJob(MOBILE));
        server.retryIntervalTime = 0;
        // Robolectric's active network is mobile
        assertEquals("onFail {\"state\":\"4\"}", endOfJob("{}"));
        // With no free blocks the job fails with errorCode 2.
        space(0);
        assertEquals("onFail {\"errorCode\":\"2\"}", endOfJob(MOBILE));
    }
}
