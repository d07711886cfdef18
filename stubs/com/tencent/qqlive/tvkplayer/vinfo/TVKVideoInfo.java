// Stand-in for the video SDK's on-demand answer (com.tencent.qqlive.tvkplayer): the vid, its play
// URL, the download type and, for sectioned downloads, the URL of each section.
package com.tencent.qqlive.tvkplayer.vinfo;

import java.util.ArrayList;
import java.util.List;

public class TVKVideoInfo {
    private String mVid;
    private String mPlayUrl;
    private int mDownloadType;
    private final List<Section> mSectionList = new ArrayList<>();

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

    public int getDownloadType() {
        return mDownloadType;
    }

    public void setDownloadType(int downloadType) {
        mDownloadType = downloadType;
    }

    public List<Section> getSectionList() {
        return mSectionList;
    }

    public void addSection(Section section) {
        mSectionList.add(section);
    }

    public static class Section {
        private final String mUrl;

        public Section(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
