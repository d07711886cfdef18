/*
 * Decides, on the task queue, whether the fetched job may start downloading, and calls
 * PreDownloadCore.startDownloads only when every check passes. The checks run in a fixed order:
 * job fetched, unfinished tasks present, download allowed, enough space, no pending retry
 * interval, then an acceptable network. Each failing check after the first records an end reason
 * and notifies listeners with FOLLOW_END. Exceptions are printed and swallowed so the run ends
 * quietly.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.bgdownload.EndReason;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;

class DownloadTask extends DelegatingRunnable {

    final PreDownloadCore core;

    DownloadTask(PreDownloadCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        LogUtil.d("TGPA-PreDownloadCoreImp", "[DownloadTask]: execute downloadTask");
        try {

            // Relies on the declaration order of PreDownloadJobStatus: any status before
            // INFO_FETCH_END means no job has been fetched yet, and the task returns without
            // notifying anyone.
            if (core.job.getStatus().ordinal() < PreDownloadJobStatus.INFO_FETCH_END.ordinal()) {
                LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: not fetch download task.");
                return;
            }

            if (!core.job.hasUnfinishedTasks()) {
                LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: no tasks.");
                core.job.setEndReason(EndReason.NO_TASKS);
                core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, core.job);
                return;
            }

            if (!core.job.isAllowDownload()) {
                // A disallowed job with a positive retry interval ends as DELAY_RETRY so it can be
                // tried later; a zero or negative interval ends as NO_ALLOW.
                if (core.job.getRetryInterval() > 0) {
                    LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: retry after while.");
                    core.job.setEndReason(EndReason.DELAY_RETRY);
                } else {
                    LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: don't allow download.");
                    core.job.setEndReason(EndReason.NO_ALLOW);
                }
                core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, core.job);
                return;
            }

            if (!core.hasEnoughSpace()) {
                LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: don't enough space");
                core.job.setEndReason(EndReason.NO_SPACE);
                core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, core.job);
                return;
            }

            // Even an allowed job with enough space waits while a retry interval is set.
            if (core.job.getRetryInterval() > 0) {
                LogUtil.d("TGPA-PreDownloadCoreImp", "[startDownload]: retry after while.");
                core.job.setEndReason(EndReason.DELAY_RETRY);
                core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END, core.job);
                return;
            }

            // With mobile data disallowed only a Wi-Fi connection passes; with it allowed the
            // network is not checked at all.
            if (!BgPreDownloadManager.mConfig.isCanMobileNet()) {
                if (!DeviceUtil.isWifiConnect()) {
                    LogUtil.d("TGPA-PreDownloadCoreImp","[startDownload]: no allow download without WiFi.");
                    core.job.setEndReason(EndReason.INCORRECT_NETWORK);
                    core.notifyJobStatus(PreDownloadJobStatus.FOLLOW_END,core.job);
                    return;
                }
            }

            core.startDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
