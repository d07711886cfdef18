/*
 * A background-priority HandlerThread started in its constructor; post runs a task inline when
 * called on this thread, otherwise queues it on the thread's looper.
 */
package com.belmeno.tgpa.bgdownload.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class PreDownloadThread extends HandlerThread {

    private final Handler handler;

    public PreDownloadThread() {
        super("tgpa-pre-download", android.os.Process.THREAD_PRIORITY_BACKGROUND);// 后台优先级
        // start must come before getLooper, which returns a looper only once the thread is
        // running.
        start();
        handler = new WorkerHandler(this, getLooper());
    }

    public void post(Runnable task) {
        if (this.handler != null) {
            if (this.handler.getLooper() == Looper.myLooper()) {
                task.run();
            } else {
                this.handler.post(task);
            }
        }
    }
}
