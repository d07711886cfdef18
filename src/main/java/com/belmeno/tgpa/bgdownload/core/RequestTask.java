/*
 * Runnable posted by PreDownloadModel.requestJob that initialises PreDownloadSdk and requests the
 * pre-download job for the current game package with the configured token. The reply goes to a
 * PreDownloadResponseHandler holding this task's model and callback.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.tgpa.predownload.PreDownloadSdk;

import java.util.ArrayList;

class RequestTask implements Runnable {

    final PreDownloadModel model;
    final PreDownloadModel.Callback callback;

    RequestTask(PreDownloadModel model, PreDownloadModel.Callback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void run() {

        // init sdk property
        PreDownloadSdk.init("YOUR_APP_ID", "YOUR_APP_KEY");

        ArrayList<String> gameList = new ArrayList<>();
        // This single name is also the key the handler reads the job from under data.
        gameList.add(AppUtil.getGamePackageName());

        LogUtil.d("TGPA-PreDownloadModel", "RequestTask: games=" + gameList.toString());
        PreDownloadSdk.request(AppUtil.getAppContext(), "sdk_download", gameList, BgPreDownloadManager.mConfig.getToken(), new PreDownloadResponseHandler(this));
    }
}
