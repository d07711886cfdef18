// Stand-in for the video SDK's play-URL request model (com.tencent.qqlive.tvkplayer). The video
// service is not rebuilt and nothing is contacted: a request is answered on the looper the model
// was given, from what was asked. An empty vid is refused; any other vid gets the play URL
// <base>/<vid>?definition=<definition>, where <base> is the system property "tvkplayer.base.url"
// (default: a loopback address).
package com.tencent.qqlive.tvkplayer.vinfo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TVKPlayerWrapperCGIModel {
    public static final String BASE_URL_PROPERTY = "tvkplayer.base.url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/vod";
    private static final int DOWNLOAD_TYPE_SINGLE_FILE = 1;
    private static final int ERROR_CODE_NO_VID = 101;
    private static final String STATE_FAILED = "failed";

    private final Handler mHandler;
    private final CGIWrapperCallback mCallback;

    public interface CGIWrapperCallback {
        void onGetVodInfoSuccess(int flowId, TVKPlaybackInfo.RequestInfo requestInfo, TVKVideoInfo videoInfo);

        void onGetVodInfoFailed(int flowId, TVKPlaybackInfo.RequestInfo requestInfo,
                                int errCode, String message, int businessCode, String state);

        void onGetLiveInfoSuccess(int flowId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo videoInfo);

        void onGetLiveInfoFailed(int flowId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo videoInfo);
    }

    public TVKPlayerWrapperCGIModel(Looper looper, CGIWrapperCallback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    /** requestId is the caller's own number for the request; the answer carries the flow id. */
    public void request(int requestId, TVKPlaybackParam playbackParam, TVKPlaybackInfo playbackInfo) {
        final String vid = playbackParam.videoInfo().getVid();
        final TVKPlaybackInfo.RequestInfo requestInfo = playbackInfo.requestInfo();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(vid)) {
                    mCallback.onGetVodInfoFailed(requestInfo.flowId(), requestInfo,
                            ERROR_CODE_NO_VID, "no vid", 0, STATE_FAILED);
                    return;
                }
                TVKVideoInfo videoInfo = new TVKVideoInfo();
                videoInfo.setVid(vid);
                videoInfo.setDownloadType(DOWNLOAD_TYPE_SINGLE_FILE);
                videoInfo.setPlayUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
                        + "/" + Uri.encode(vid) + "?definition=" + Uri.encode(requestInfo.definition()));
                mCallback.onGetVodInfoSuccess(requestInfo.flowId(), requestInfo, videoInfo);
            }
        });
    }
}
