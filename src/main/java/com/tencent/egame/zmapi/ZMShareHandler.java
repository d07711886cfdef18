package com.tencent.egame.zmapi;

import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;
import com.tencent.lol.opensdk.modelmsg.ZMMediaMessage;
import com.tencent.lol.opensdk.modelmsg.ZMVideoObject;
import com.tencent.lol.opensdk.openapi.IZMAPI;

/**
 * Shares to the companion app for the Unity side, through the IZMAPI that EGame.onCreate sets.
 */
public class ZMShareHandler {

    public static IZMAPI zmApi;

    /**
     * Sends a video with title and description; returns what sendReq returns.
     */
    public static boolean shareVideo(String title, String description, String cover, String url,
            int duration, long size, int type, int width, int height) {
        ZMVideoObject video = new ZMVideoObject(cover, url, duration, size, type, width, height);
        ZMMediaMessage message = new ZMMediaMessage(video);
        message.title = title;
        message.description = description;
        SendMessageToZM.Req req = new SendMessageToZM.Req();
        req.message = message;
        return zmApi.sendReq(req);
    }
}
