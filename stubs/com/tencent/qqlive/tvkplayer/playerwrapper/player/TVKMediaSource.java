// Stand-in for the video SDK's media source (com.tencent.qqlive.tvkplayer): wraps the video asked for.
package com.tencent.qqlive.tvkplayer.playerwrapper.player;

import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerVideoInfo;

public class TVKMediaSource {
    private final TVKPlayerVideoInfo mVideoInfo;

    public TVKMediaSource(TVKPlayerVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }
}
