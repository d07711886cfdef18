/*
 * Handler bound to PreDownloadThread's looper; handleMessage only defers to Handler, so it serves
 * to run Runnables posted through PreDownloadThread.post.
 */
package com.belmeno.tgpa.bgdownload.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class WorkerHandler extends Handler {

    final PreDownloadThread thread;

    WorkerHandler(PreDownloadThread thread, Looper looper) {
        super(looper);

        this.thread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
