/*
 * Handles the broadcast that asks the pre-download service to exit. When the service's mImpl is
 * set, it stops the shared BgPreDownloadManager, then posts an UnbindNotifyTask that fires one
 * second later on the receiving thread's Looper; otherwise nothing happens and no onUnbind is
 * sent.
 */
package com.belmeno.tgpa.bgdownload.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;

class ExitReceiver extends BroadcastReceiver {

    final PreDownloadService service;

    ExitReceiver(PreDownloadService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("TGPA-PreDownloadService", "[onReceive]: prepare to exit.");
        if (this.service.mImpl != null) {
            BgPreDownloadManager.getInstance().stop();
            // 延迟1秒后通知解绑
            Handler handler = new Handler();
            handler.postDelayed(new UnbindNotifyTask(this), 1000L);
        }
    }
}
