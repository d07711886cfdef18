/*
 * Pairs the request and the response for sharing a ZMMediaMessage to the ZM app, and both report
 * the same command constant. The request checks its message and writes it into a Bundle after the
 * base command type, and the response fills its error fields from a reply Bundle when it is
 * constructed.
 */
package com.tencent.lol.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.lol.opensdk.constants.ConstantsAPI;
import com.tencent.lol.opensdk.modelbase.BaseReq;
import com.tencent.lol.opensdk.modelbase.BaseResp;

/**
 * 分享消息到ZM终端.
 */
public final class SendMessageToZM {

    /**
     * Only holds the nested Req and Resp.
     */
    private SendMessageToZM() {
    }

    public static class Req extends BaseReq {

        public ZMMediaMessage message;

        public Req() {
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_ZM;
        }

        @Override
        public boolean checkArgs() {
            // A null message fails here before its own checkArgs is called.
            return message != null && message.checkArgs();
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            // putAll merges the message's keys after the command type that super.toBundle wrote.
            bundle.putAll(ZMMediaMessage.Builder.toBundle(message));
        }
    }

    public static class Resp extends BaseResp {

        public Resp(Bundle bundle) {
            // The error fields are read once, here, so the Bundle must already hold the reply.
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDMESSAGE_TO_ZM;
        }
    }
}
