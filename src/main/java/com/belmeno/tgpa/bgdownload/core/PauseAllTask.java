/*
 * Pauses, on the task queue, every downloader entry that belongs to the current job and is neither
 * paused nor complete, then pushes the job JSON to OutCallback. Entries unknown to the job are
 * skipped, and nothing happens when the downloader cannot be obtained.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.belmeno.tgpa.bgdownload.crashsight.OutCallback;

/**
 * 暂停下载任务
 */
class PauseAllTask extends DelegatingRunnable {

    final PreDownloadCore core;

    PauseAllTask(PreDownloadCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        try {
            if (!core.ensureDownloader()) {
                return;
            }

            OutCallback.getInstance().onTotalProgressChange(-1);
            for (DownloadTaskInfo tkdTask : core.downloader.getAllDownloadList()) {
                PreDownloadPkg reqTask = core.job.getTaskByUrl(tkdTask.url);
                if (reqTask == null) {
                    continue;
                }
                // Each paused task is marked PAUSE and cached, and its progress trail gets the
                // downloader's progress plus an fp marker.
                if (!tkdTask.downloadStatus.equals(DownloadStatus.PAUSE) &&
                        !tkdTask.downloadStatus.equals(DownloadStatus.COMPLETE)) {
                    core.downloader.pauseDownload(tkdTask.url);
                    reqTask.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                    core.model.saveCachedPkg(reqTask);
                    reqTask.progressBuilder.append("_").append(tkdTask.progress);
                    reqTask.progressStatBuilder.append("_").append("fp");
                }
            }

            OutCallback.getInstance().notifyCurrentBgDownloadInfo(core.job.toJson());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
