/*
 * Holds one video's cover, url, duration, size, type, width and height as a media object that can
 * be validated and written to or read back from an Android Bundle. Callers fill the public fields
 * directly, through the seven-argument constructor or through the setters. serialize and
 * unserialize use the same seven keys, so a round trip restores every field. checkArgs decides
 * whether the values are acceptable before the object is sent.
 */
package com.tencent.lol.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.lol.opensdk.utils.Log;

/**
 * 梦有圈视频.
 *
 */
public class ZMVideoObject implements ZMMediaMessage.IMediaObject {

    /**
     * checkArgs accepts only the values 1 and 2 here; 0 is what the no-argument constructor
     * leaves, so a default object fails validation.
     */
    public interface VideoType {
        /** 未知类型. */
        int TYPE_VIDEO_UNKNOWN = 0;
        /** 网络在线视频. */
        int TYPE_VIDEO_URL = 1;
        /** 本地视频. */
        int TYPE_VIDEO_LOCAL = 2;
    }

    private static final String TAG = "ZM.SDK.ZMMengYouQuanVideoObject";

    /**
     * 视频封面.
     */
    public String cover;

    /**
     * 视频url.
     */
    public String url;

    /**
     * 视频时长.
     */
    public int duration;

    /**
     * 视频大小.
     */
    public long size;

    /**
     * 视频类型.
     */
    public int type;

    /**
     * 视频宽度.
     */
    public int width;

    /**
     * 视频高度.
     */
    public int height;

    /**
     * Leaves both strings null and every number 0, so checkArgs rejects the object until at least
     * url, type and size are set.
     */
    public ZMVideoObject() {
        this(null, null, 0, 0, 0, 0, 0);
    }

    /**
     * video构造.
     */
    public ZMVideoObject(String cover, String url, int duration, long size, int type, int width, int height) {
        this.cover = cover;
        this.url = url;
        this.duration = duration;
        this.size = size;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void serialize(Bundle bundle) {

        // Each key must match the one read in unserialize; renaming only one side loses that field
        // on the round trip.
        bundle.putString("_zmvideoobject_cover", cover);
        bundle.putString("_zmvideoobject_url", url);
        bundle.putInt("_zmvideoobject_duration", duration);
        bundle.putLong("_zmvideoobject_size", size);
        bundle.putInt("_zmvideoobject_type", type);
        bundle.putInt("_zmvideoobject_width", width);
        bundle.putInt("_zmvideoobject_height", height);

    }

    @Override
    public void unserialize(Bundle bundle) {

        // Absent keys come back as null for strings and 0 for numbers, so a bundle without these
        // entries yields an object like the default one, which fails checkArgs.
        this.cover = bundle.getString("_zmvideoobject_cover");
        this.url = bundle.getString("_zmvideoobject_url");
        this.duration = bundle.getInt("_zmvideoobject_duration");
        this.size = bundle.getLong("_zmvideoobject_size");
        this.type = bundle.getInt("_zmvideoobject_type");
        this.width = bundle.getInt("_zmvideoobject_width");
        this.height = bundle.getInt("_zmvideoobject_height");

    }

    @Override
    public boolean checkArgs() {

        // Checks run in order and stop at the first failure, logging only that reason; an empty
        // url is reported even when type is also out of range.
        if (url == null || url.length() == 0) {
            Log.e(TAG, "checkArgs fail, url is invalid");
            return false;
        }

        // A cover is required only for online videos: type 1 with a null cover fails here, while
        // type 2 with a null cover passes this step.
        if (type == VideoType.TYPE_VIDEO_URL) {
            if (cover == null || cover.length() == 0) {
                Log.e(TAG, "checkArgs fail, cover is invalid");
                return false;
            }
        }

        // Only 1 and 2 pass this range check; 0, negative values and 3 or above are rejected.
        if (type <= VideoType.TYPE_VIDEO_UNKNOWN || type > VideoType.TYPE_VIDEO_LOCAL) {
            Log.e(TAG,
                    "checkArgs fail, type must be VideoType.TYPE_VIDEO_URL or VideoType.TYPE_VIDEO_LOCAL");
            return false;
        }

        // Only a size of exactly 0 fails here; any other value passes.
        if (size == 0) {
            Log.e(TAG, "checkArgs fail, size is invalid");
            return false;
        }

        return true;
    }

    /**
     * Always TYPE_VIDEO for this class, whatever the type field holds.
     */
    @Override
    public int type() {
        return TYPE_VIDEO;
    }

}
