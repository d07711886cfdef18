// Stand-in for the video SDK's live answer (com.tencent.qqlive.tvkplayer): the vid and its play URL.
package com.tencent.qqlive.tvkplayer.vinfo;

public class TVKLiveVideoInfo {
    private String mVid;
    private String mPlayUrl;

    public String getVid() {
        return mVid;
    }

    public void setVid(String vid) {
        mVid = vid;
    }

    public String getPlayUrl() {
        return mPlayUrl;
    }

    public void setPlayUrl(String playUrl) {
        mPlayUrl = playUrl;
    }
}
