// Stand-in for the video SDK's playback info (com.tencent.qqlive.tvkplayer): carries the request
// info that comes back with the answer.
package com.tencent.qqlive.tvkplayer.vinfo;

public class TVKPlaybackInfo {
    private final RequestInfo mRequestInfo = new RequestInfo();

    public RequestInfo requestInfo() {
        return mRequestInfo;
    }

    public static class RequestInfo {
        private int mFlowId;
        private String mDefinition;
        private int mFormatId;
        private Object mTag;

        public void flowId(int flowId) {
            mFlowId = flowId;
        }

        public int flowId() {
            return mFlowId;
        }

        public void definition(String definition) {
            mDefinition = definition;
        }

        public String definition() {
            return mDefinition;
        }

        public void formatId(int formatId) {
            mFormatId = formatId;
        }

        public void tag(Object tag) {
            mTag = tag;
        }

        public Object tag() {
            return mTag;
        }
    }
}
