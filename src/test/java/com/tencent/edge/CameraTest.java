/*
 * Checks that Camera.doK reaches the native method k only when U.a_4 is set. ShadowCamera replaces
 * k with a recorder, and listing the class's own package as instrumented lets Robolectric shadow
 * Camera.
 */
package com.tencent.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.egame.EGame;
import com.tencent.tdm.qimei.uin.U;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.tencent.edge"}, shadows = CameraTest.ShadowCamera.class)
public class CameraTest {
    @Implements(Camera.class)
    public static class ShadowCamera {
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected static void k(String cmd, int id) {
            commands.add(cmd + " " + id);
        }
    }

    @Test
    public void doKRunsTheNativeCommandOnlyWhenTheLibraryLoaded() {
        Robolectric.buildActivity(EGame.class).setup();
        // no native library here, so U.e leaves a_4 false
        Camera.doK("room", Camera.CMD_CAMERA_START);
        assertFalse(U.a_4);
        U.a_4 = true;
        // With the flag forced on, only this second call is recorded, with CMD_CAMERA_STOP showing
        // as id 201.
        Camera.doK("room", Camera.CMD_CAMERA_STOP);
        assertEquals(List.of("room 201"), ShadowCamera.commands);
    }
}
