package com.tencent.lol.opensdk.openapi;

import android.content.Context;

public class ZMAPIFactory {

    private ZMAPIFactory() {
        throw new RuntimeException(ZMAPIFactory.class.getSimpleName()
                + " should not be instantiated");
    }

    /**
     * Signature checking stays off, as ZMApiImpl's field defaults to.
     */
    public static IZMAPI createZMAPI(Context context, String appId) {
        return new ZMApiImpl(context, appId, false);
    }
}
