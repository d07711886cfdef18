/*
 * Checks that TVKit reports play URLs and failures through its native event hook, and does so on
 * the main thread. Robolectric instruments the package and swaps nativePostEvent for a method that
 * appends 'vid event' to a static list, adding ' off main' when called from another thread, so
 * each expected string also proves the thread. Results posted to the main looper are gathered by
 * awaitEvents, which idles that looper while polling.
 */
package com.tencent.pixui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.egame.EGame;
import com.tencent.qqlive.tvkplayer.vinfo.TVKLiveVideoInfo;
import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerWrapperCGIModel.CGIWrapperCallback;
import com.tencent.qqlive.tvkplayer.vinfo.TVKVideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.tencent.pixui"}, shadows = TVKitTest.ShadowTVKit.class)
public class TVKitTest {
    @Implements(TVKit.class)
    public static class ShadowTVKit {
        /**
         * Static so the swapped static method can reach it; cleared before each test and
         * thread-safe, since events may be added from worker threads.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativePostEvent(String vid, String event) {
            events.add(vid + " " + event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        }
    }

    @Before
    public void launch() {
        ShadowTVKit.events.clear();
        Robolectric.buildActivity(EGame.class).setup();
    }

    private static void awaitEvents(int count) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about five seconds, and returns without failing so
        // the assertion shows what did arrive.
        for (int i = 0; i < 500 && ShadowTVKit.events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void geturlPostsThePlayUrlAndARefusedVidOnTheMainThread() throws Exception {
        TVKit.create_pixuitvkit_instance_with_qimei("key", 8, "sdt", "qimei");
        TVKit.pixuitvkit_geturl("v1", "fhd");
        // An empty vid is refused and its failure is posted under the empty vid, hence the leading
        // space.
        TVKit.pixuitvkit_geturl("", "fhd");
        awaitEvents(2);
        assertEquals(List.of("v1 http://127.0.0.1:8080/vod/v1?definition=fhd", " onGetVodInfoFailed"),
                ShadowTVKit.events);
    }

    @Test
    public void geturlFailsWithoutQimeiAndAfterDestroy() {
        // Both failures are posted at once without idling the looper: first the instance made
        // without qimei fails to set up its manager, then after destroy no instance is left.
        TVKit.create_pixuitvkit_instance("key", 8, "sdt");
        TVKit.pixuitvkit_geturl("v1", "fhd");
        TVKit.create_pixuitvkit_instance_with_qimei("key", 8, "sdt", "qimei");
        TVKit.destroy_pixuitvkit_instance();
        TVKit.pixuitvkit_geturl("v2", "fhd");
        assertEquals(List.of("v1 geturl failed, InitTVideoMgr failed", "v2 geturl failed, TVKit is null"),
                ShadowTVKit.events);
    }

    @Test
    public void sectionedAnswersPostTheLastSectionUrlAndLiveAnswersThePlayUrl() throws Exception {
        TVKit.create_pixuitvkit_instance_with_qimei("key", 8, "sdt", "qimei");
        // Reads the private static instance and its CGI callback by reflection, so answers can be
        // fed in without a network call.
        Field kit = TVKit.class.getDeclaredField("mTVKit");
        Field callbackField = TVKit.class.getDeclaredField("mWrapperCGICallback");
        kit.setAccessible(true);
        callbackField.setAccessible(true);
        CGIWrapperCallback callback = (CGIWrapperCallback) callbackField.get(kit.get(null));
        TVKVideoInfo vod = new TVKVideoInfo();
        vod.setVid("v1");
        vod.setPlayUrl("whole");
        vod.addSection(new TVKVideoInfo.Section("s1"));
        vod.addSection(new TVKVideoInfo.Section("s2"));
        vod.addSection(new TVKVideoInfo.Section(""));
        // Both download types must post s2: neither the empty third section nor the whole play URL
        // is posted.
        for (int downloadType : new int[] {4, 5}) {
            vod.setDownloadType(downloadType);
            callback.onGetVodInfoSuccess(1, null, vod);
        }
        TVKLiveVideoInfo live = new TVKLiveVideoInfo();
        live.setVid("l1");
        live.setPlayUrl("live");
        callback.onGetLiveInfoSuccess(2, null, live);
        awaitEvents(3);
        assertEquals(List.of("v1 s2", "v1 s2", "l1 live"), ShadowTVKit.events);
    }
}
