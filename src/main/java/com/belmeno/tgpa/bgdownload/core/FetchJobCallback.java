/*
 * Handles the result of the job request made by FetchTask. An error ends the job as
 * FETCH_TASKS_FAIL with the code as detail. A success installs the new job in the core and posts
 * the fetch task's delegate, if it has one.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.EndReason;
import com.belmeno.tgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.tgpa.bgdownload.report.EventReporter;

class FetchJobCallback implements PreDownloadModel.Callback<PreDownloadJob> {

    final FetchTask task;

    FetchJobCallback(FetchTask task) {
        this.task = task;
    }

    @Override
    public void onError(int errorCode) {
        task.core.job.setEndReason(EndReason.FETCH_TASKS_FAIL);
        task.core.job.setStatus(PreDownloadJobStatus.FOLLOW_END);
        task.core.job.setErrorDetail(String.valueOf(errorCode));
        task.core.notifyJobStatus(this.task.core.job.getStatus(), this.task.core.job);
        EventReporter.reportState("0",String.valueOf(errorCode));
    }

    @Override
    public void onSuccess(PreDownloadJob job) {
        LogUtil.d("TGPA-PreDownloadCoreImp", "[onSuccess]: fetchPreDownloadJob: " + job);
        // A null job leaves the core's job untouched, still at INFO_FETCH_START, and chains
        // nothing.
        if (job == null) {
            return;
        }

        this.task.core.job = job;
        this.task.core.job.setEndReason(EndReason.NONE);
        // The status must reach INFO_FETCH_END before the delegate is posted, since DownloadTask
        // returns early below it.
        this.task.core.job.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
        this.task.core.cleanUpHistory(this.task.core.job);
        this.task.core.notifyJobStatus(this.task.core.job.getStatus(), this.task.core.job);
        EventReporter.reportState("1","");

        if (this.task.delegate != null) {
            this.task.core.taskQueue.post(this.task.delegate);
        }
    }


}
