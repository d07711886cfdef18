// Stand-in for the video SDK's playback parameters (com.tencent.qqlive.tvkplayer): what a play-URL
// request asks for; each parameter set gets its own flow id.
package com.tencent.qqlive.tvkplayer.vinfo;

import android.content.Context;

import com.tencent.qqlive.tvkplayer.playerwrapper.player.TVKMediaSource;

import java.util.concurrent.atomic.AtomicInteger;

public class TVKPlaybackParam {
    private static final AtomicInteger sNextFlowId = new AtomicInteger(1);

    private final int mFlowId = sNextFlowId.getAndIncrement();
    private Context mContext;
    private TVKUserInfo mUserInfo;
    private TVKPlayerVideoInfo mVideoInfo;
    private String mDefinition;
    private TVKMediaSource mMediaSource;

    public int flowId() {
        return mFlowId;
    }

    public void context(Context context) {
        mContext = context;
    }

    public void userInfo(TVKUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void videoInfo(TVKPlayerVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    public TVKPlayerVideoInfo videoInfo() {
        return mVideoInfo;
    }

    public void definition(String definition) {
        mDefinition = definition;
    }

    public String definition() {
        return mDefinition;
    }

    public void mediaSource(TVKMediaSource mediaSource) {
        mMediaSource = mediaSource;
    }
}
