/*
 * Marks the job as fetching, clears its end reason and notifies listeners, then asks the model for
 * a job; the callback keeps this task so it can post its delegate after a success.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.EndReason;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;

class FetchTask extends DelegatingRunnable {

    final PreDownloadCore core;

    FetchTask(PreDownloadCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        LogUtil.d("TGPA-PreDownloadCoreImp", "[fetchPreDownloadTask]: execute fetchDownloadTask");
        core.job.setStatus(PreDownloadJobStatus.INFO_FETCH_START);
        core.job.setEndReason(EndReason.NONE);
        core.notifyJobStatus(core.job.getStatus(), core.job);

        core.model.requestJob(core.taskQueue, new FetchJobCallback(this));
    }

}
