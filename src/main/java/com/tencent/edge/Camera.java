/*
 * Passes a room ID and one of the three command codes to the native k method, once the static
 * block has run U.e(a.b), and skips the call when U.a_4 is false.
 */
package com.tencent.edge;

import com.tencent.tdm.qimei.u.a;
import com.tencent.tdm.qimei.uin.U;

public class Camera {

    static {
        U.e(a.b);
    }

    private static native void k(String roomId, int cmd);

    public static final int CMD_CAMERA_START = 200;
    public static final int CMD_CAMERA_STOP = 201;
    public static final int CMD_CAMERA_ONCE = 202;

    public static void doK(String roomId, int cmd) {
        if (!U.a_4) return;

        try {
            // Any Throwable from the native call, including a link error, is swallowed, so callers
            // get no sign of failure.
            k(roomId, cmd);
        } catch (Throwable e) {
        }
    }
}
