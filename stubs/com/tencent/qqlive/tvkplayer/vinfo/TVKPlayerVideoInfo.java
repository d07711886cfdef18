// Stand-in for the video SDK's requested-video description (com.tencent.qqlive.tvkplayer).
package com.tencent.qqlive.tvkplayer.vinfo;

public class TVKPlayerVideoInfo {
    private final int mPlayType;
    private final String mVid;
    private final String mCid;
    private String mPid;
    private int mPlatform;

    public TVKPlayerVideoInfo(int playType, String vid, String cid) {
        mPlayType = playType;
        mVid = vid;
        mCid = cid;
    }

    public String getVid() {
        return mVid;
    }

    public void setPid(String pid) {
        mPid = pid;
    }

    public void setPlatform(int platform) {
        mPlatform = platform;
    }
}
