/*
 * Turns the pre-download server reply into a call on the RequestTask's callback. A reply with ret
 * 0 has its job read from data under the game's package name, parsed with PreDownloadJob.fromJson,
 * cached through the model and passed to onSuccess. Other outcomes reach onError: a nonzero ret as
 * is, a missing ret as -1, a JSON error as -1001 and a transport failure as -1002, which is also
 * sent to CrashSightProxy.
 */
package com.belmeno.tgpa.bgdownload.core;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.tgpa.bgdownload.crashsight.CrashSightProxy;
import com.belmeno.tgpa.predownload.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

class PreDownloadResponseHandler implements RequestCallback {

    final RequestTask requestTask;

    PreDownloadResponseHandler(RequestTask task) {
        this.requestTask = task;
    }

    @Override
    public int onResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int retcode = object.optInt("ret", -1);
            if (0 == retcode) { // success
                JSONObject data = object.getJSONObject("data");
                JSONObject jobInfo = data.getJSONObject(AppUtil.getGamePackageName());
                PreDownloadJob job = PreDownloadJob.fromJson(jobInfo);
                // 缓存文件信息
                requestTask.model.cacheJobInfo(job);
                if (requestTask.callback != null) {
                    requestTask.callback.onSuccess(job);
                }
            } else {
                // getString throws when msg is absent, so such a reply reports -1001 instead of
                // its ret code.
                String msg = object.getString("msg");
                LogUtil.e("TGPA-PreDownloadModel", "msg: " + msg);
                if (requestTask.callback != null) {
                    requestTask.callback.onError(retcode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (requestTask.callback != null) {
                requestTask.callback.onError(-1001);
            }
        }
        return 0;
    }

    @Override
    public void onError(Exception e) {
        if (requestTask.callback != null) {
            requestTask.callback.onError(-1002);
        }
        CrashSightProxy.postException(e);
    }
}
