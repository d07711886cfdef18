/*
 * Drives the in-process manager through a whole run. After init, updateTask fetches job info
 * without starting a download, startFollow runs to FOLLOW_END with progress 100, stop brings
 * progress -1, and cleanPreDownloadFile deletes the named file. The callback and the status
 * listener record every event in seen, and waitFor polls that list between steps.
 */
package com.belmeno.tgpa.bgdownload.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.CtrlRole;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadCallback;
import com.belmeno.tgpa.bgdownload.IPreDownloadJobListener;
import com.belmeno.tgpa.bgdownload.PreDownloadConfig;
import com.belmeno.tgpa.bgdownload.PreDownloadJobInfo;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The in-process API, as the game itself drives it. */
public class BgPreDownloadManagerTest extends PreDownloadFixture {
    /**
     * The callbacks run on other threads, so the list must allow concurrent adds while the test
     * reads it.
     */
    final List<Object> seen = new CopyOnWriteArrayList<>();

    /**
     * Checks every 20 ms up to 1500 times, about 30 seconds, then fails and lists what was seen.
     */
    void waitFor(Object value) throws InterruptedException {
        for (int i = 0; i < 1500 && !seen.contains(value); i++) {
            Thread.sleep(20);
        }
        if (!seen.contains(value)) {
            fail("no " + value + " in " + seen);
        }
    }

    @Test
    public void managerFetchesFollowsStopsAndCleans() throws Exception {
        file("a.pak", 300_000);
        BgPreDownloadManager manager = BgPreDownloadManager.getInstance();
        manager.cleanPreDownloadFile(null); // before init there is nothing to clean
        drain(PreDownloadCore.getInstance().taskQueue::post);
        manager.setBgPreDownloadCallback(new IBgPreDownloadCallback() {
            public void reportInGamePreDownload(HashMap<String, String> map) { }
            public void notifyCurrentBgDownloadInfo(String data) {
                seen.add(data);
            }
            public void onTotalProgressChange(int progress) {
                seen.add(progress);
            }
        });
        manager.registerDownloadStatusListener(new IPreDownloadJobListener() {
            public void onPreDownloadJobStatusChange(PreDownloadJobStatus status, PreDownloadJobInfo job) {
                seen.add(status);
            }
            public void onPreDownloadFileStatusChange(PreDownloadPkg.DownloadStatus status, PreDownloadJobInfo.PreDownloadPkgInfo pkg) { }
        });
        assertTrue(manager.init(new PreDownloadConfig(true, AppUtil.getTGPAPreDownloadDir(), 0, "", CtrlRole.GAME, false)));
        manager.updateTask();
        waitFor(PreDownloadJobStatus.INFO_FETCH_END);
        // Fetching job info alone must not start the download.
        assertFalse(seen.contains(PreDownloadJobStatus.DOWNLOAD_START));
        manager.startFollow();
        waitFor(PreDownloadJobStatus.FOLLOW_END);
        assertTrue(seen.contains(100));
        // The last String recorded is the most recent download info, and its single file must be
        // complete.
        JSONObject last = new JSONObject((String) seen.stream().filter(String.class::isInstance).reduce((a, b) -> b).get());
        assertEquals("COMPLETE", last.getJSONArray("fileList").getJSONObject(0).getString("downloadStatus"));
        manager.stop();
        // -1 is boxed to an Integer, so it matches the progress value the callback reports after
        // stop.
        waitFor(-1);
        File file = new File(AppUtil.getTGPAPreDownloadDir(), "a.pak");
        assertTrue(file.exists());
        // Cleaning by name removes the downloaded file from the pre-download folder.
        manager.cleanPreDownloadFile(new String[] {"a.pak"});
        assertFalse(file.exists());
    }
}
