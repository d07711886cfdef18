/*
 * Base for requests sent to the ZM app; toBundle writes the command type, and subclasses add their
 * own fields after it.
 */
package com.tencent.lol.opensdk.modelbase;

import android.os.Bundle;

/**
 * 第三方应用发往ZM终端的请求.
 */
public abstract class BaseReq {

    public abstract int getType();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_zmapi_command_type", getType());
    }
}
