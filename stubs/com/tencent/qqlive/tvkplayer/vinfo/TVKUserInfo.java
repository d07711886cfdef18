// Stand-in for the video SDK's user info (com.tencent.qqlive.tvkplayer): the login cookie of a request.
package com.tencent.qqlive.tvkplayer.vinfo;

public class TVKUserInfo {
    private String mLoginCookie;

    public void setLoginCookie(String loginCookie) {
        mLoginCookie = loginCookie;
    }
}
