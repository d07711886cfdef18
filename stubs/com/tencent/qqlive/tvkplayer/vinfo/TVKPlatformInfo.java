// Stand-in for the video SDK's platform info (com.tencent.qqlive.tvkplayer): what the app registers.
package com.tencent.qqlive.tvkplayer.vinfo;

public class TVKPlatformInfo {
    private int mPlatform;
    private String mSdtfrom;
    private String mAppKey;
    private String mPackageName;

    public void setPlatform(int platform) {
        mPlatform = platform;
    }

    public void setSdtfrom(String sdtfrom) {
        mSdtfrom = sdtfrom;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
