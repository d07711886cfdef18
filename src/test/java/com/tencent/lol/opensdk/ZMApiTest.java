/*
 * Checks the open-SDK client that works with a companion app known by package name: finding it
 * once installed, sending a share as a signed intent to its entry activity, accepting only
 * correctly signed responses, granting launch privilege from the launch intent, sending
 * broadcasts, detaching, and bundle round trips of a video message. The companion app exists only
 * through Robolectric's shadow package manager, and started activities and broadcasts are read
 * back from the shadow application. Signing goes through ZMessageUtil.genCheckSum over content,
 * SDK version and package, which the tests call themselves to build or check checksums.
 */
package com.tencent.lol.opensdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.egame.EGame;
import com.tencent.egame.zmapi.ZMShareHandler;
import com.tencent.lol.opensdk.channel.compatible.ZMessage;
import com.tencent.lol.opensdk.channel.compatible.ZMessageUtil;
import com.tencent.lol.opensdk.constants.Build;
import com.tencent.lol.opensdk.modelbase.BaseReq;
import com.tencent.lol.opensdk.modelbase.BaseResp;
import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;
import com.tencent.lol.opensdk.modelmsg.ZMMediaMessage;
import com.tencent.lol.opensdk.modelmsg.ZMVideoObject;
import com.tencent.lol.opensdk.openapi.IZMAPI;
import com.tencent.lol.opensdk.openapi.IZMAPIEventHandler;
import com.tencent.lol.opensdk.openapi.ZMAPIFactory;
import com.tencent.lol.opensdk.privilege.OnCheckLaunchPrivilegeCallback;
import com.tencent.lol.opensdk.utils.ILog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZMApiTest {

    /**
     * Package name of the companion app; also the prefix of its meta-data key, action and
     * component names below.
     */
    private static final String ZM = "com.tencent.qt.qtl";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersAndFindsTheCompanionAppOnlyOnceInstalled() {
        // Before the package is installed, registration still succeeds but every lookup reports
        // nothing: not installed, support level 0, and nothing to open.
        IZMAPI api = ZMAPIFactory.createZMAPI(app, "app1");
        assertTrue(api.registerApp("app2"));
        api.unregisterApp();
        assertFalse(api.isZMAppInstalled());
        assertEquals(0, api.getZMAppSupportAPI());
        assertFalse(api.openZMApp());

        PackageInfo info = new PackageInfo();
        info.packageName = ZM;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ZM;
        info.applicationInfo.metaData = new Bundle();
        // getZMAppSupportAPI later returns exactly the value stored under this key.
        info.applicationInfo.metaData.putInt("com.tencent.qt.qtl.BuildInfo.OPEN_SDK_VERSION", 268435457);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(ZM, ZM + ".Main");
        // A MAIN/LAUNCHER activity gives openZMApp a launch target; it is the component the
        // started intent must name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        // Android answers with the activity's package; resolvePackageName stays null
        Intent open = new Intent(ZM + ".OPEN");
        ResolveInfo entry = new ResolveInfo();
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = ZM;
        // Makes the OPEN action resolve to an activity of the companion package, which
        // isIntentAvailable checks against that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(open, entry);
        assertTrue(ZMessageUtil.isIntentAvailable(app, open, ZM));
        assertTrue(api.isZMAppInstalled());
        assertEquals(268435457, api.getZMAppSupportAPI());
        assertTrue(api.openZMApp());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void shareStartsTheEntryActivityWithTheMessage() {
        EGame game = Robolectric.buildActivity(EGame.class).setup().get();
        // The token from this launch intent is what the share carries as '_message_token'.
        ZMShareHandler.zmApi.handleLaunchIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("egame://launch?source=zm&token=tk1")));
        assertTrue(ZMShareHandler.shareVideo("title", "desc", "http://h/c.jpg", "http://h/v.mp4",
                30, 4096L, ZMVideoObject.VideoType.TYPE_VIDEO_URL, 640, 360));

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(ZM, ZM + ".opensdk.entry.OpenSDKEntryActivity"),
                sent.getComponent());
        // The checksum is 32 lowercase hex characters as bytes, computed over the content, the SDK
        // version and this app's own package.
        String content = sent.getStringExtra("_mmessage_content");
        assertEquals("mlolapp://sendreq?appid=YOUR_ZM_APP_ID", content);
        byte[] checksum = sent.getByteArrayExtra("_mmessage_checksum");
        assertTrue(new String(checksum).matches("[0-9a-f]{32}"));
        assertArrayEquals(ZMessageUtil.genCheckSum(content, Build.SDK_INT, game.getPackageName()),
                checksum);
        assertEquals("tk1", sent.getStringExtra("_message_token"));
        // Command value 2 is also the one handleIntent accepts in the response test.
        assertEquals(2, sent.getIntExtra("_zmapi_command_type", 0));
        // The message travels in the extras and is rebuilt from them.
        ZMMediaMessage message = ZMMediaMessage.Builder.fromBundle(sent.getExtras());
        assertEquals("title", message.title);
        assertEquals("http://h/v.mp4", ((ZMVideoObject) message.mediaObject).url);

        // By the constructor's order (cover, url, duration, size, type, width, height) the first
        // request has no URL and the second has type 0; both are refused before any activity
        // starts, which also shows the share above started only one.
        SendMessageToZM.Req noUrl = new SendMessageToZM.Req();
        noUrl.message = new ZMMediaMessage(new ZMVideoObject(null, null, 1, 1L, 2, 1, 1));
        SendMessageToZM.Req noType = new SendMessageToZM.Req();
        noType.message = new ZMMediaMessage(new ZMVideoObject(null, "/v.mp4", 1, 1L, 0, 1, 1));
        assertFalse(ZMShareHandler.zmApi.sendReq(noUrl));
        assertFalse(ZMShareHandler.zmApi.sendReq(noType));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void handleIntentHandsTheResponseToTheHandler() {
        IZMAPI api = ZMAPIFactory.createZMAPI(app, "app1");
        final List<BaseResp> resps = new ArrayList<>();
        IZMAPIEventHandler handler = new IZMAPIEventHandler() {
            public void onReq(BaseReq req) {
            }

            public void onResp(BaseResp resp) {
                resps.add(resp);
            }
        };
        // A response signed as the companion app signs it, carrying an error code and text that
        // reach onResp.
        Intent response = signed("mlolapp://resp").putExtra("_zmapi_command_type", 2)
                .putExtra("_zmapi_baseresp_errcode", -2)
                .putExtra("_zmapi_baseresp_errstr", "cancelled");
        assertTrue(api.handleIntent(response, handler));
        assertEquals(1, resps.size());
        assertEquals(-2, resps.get(0).errCode);
        assertEquals("cancelled", resps.get(0).errStr);
        // Same signature but command type 4 is not handled.
        assertFalse(api.handleIntent(signed("mlolapp://resp").putExtra("_zmapi_command_type", 4), handler));
        // unsigned, or signed for other content
        assertFalse(api.handleIntent(new Intent().putExtra("_zmapi_command_type", 2), handler));
        assertFalse(api.handleIntent(response.putExtra("_mmessage_content", "zmapp://forged"), handler));
        // None of the rejected intents reached onResp.
        assertEquals(1, resps.size());
    }

    /** A message as the companion app signs it. */
    static Intent signed(String content) {
        // The checksum is made from the same content, SDK version and package put beside it.
        return new Intent().putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", ZM)
                .putExtra("_mmessage_checksum", ZMessageUtil.genCheckSum(content, Build.SDK_INT, ZM));
    }

    @Test
    public void launchPrivilegeFollowsTheLaunchIntent() {
        IZMAPI api = ZMAPIFactory.createZMAPI(app, "app1");
        final List<Boolean> answers = new ArrayList<>();
        // Collects each answer in call order.
        OnCheckLaunchPrivilegeCallback callback = answers::add;
        // Each launch intent replaces the last: source and token give true, the source alone gives
        // false, and a plain MAIN intent with no data gives false.
        api.handleLaunchIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("egame://launch?source=zm&token=tk2")));
        api.checkLaunchPrivilegeByOpenId("open1", callback);
        api.handleLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("egame://launch?source=zm")));
        api.checkLaunchPrivilegeByOpenId("open1", callback);
        api.handleLaunchIntent(new Intent(Intent.ACTION_MAIN));
        api.checkLaunchPrivilegeByOpenId("open1", callback);
        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void broadcastsDetachesAndRoutesTheLog() {
        final List<String> lines = new ArrayList<>();
        IZMAPI api = ZMAPIFactory.createZMAPI(app, "app1");
        // Captures the API's log lines with their level letter, so the detach messages can be
        // checked.
        api.setLogImpl(new ILog() {
            public void d(String tag, String msg) {
                lines.add("d " + msg);
            }

            public void i(String tag, String msg) {
                lines.add("i " + msg);
            }

            public void e(String tag, String msg) {
                lines.add("e " + msg);
            }
        });
        try {
            ZMessage.Args args = new ZMessage.Args();
            args.action = "com.tencent.qt.qtl.ACTION_ZM_MESSAGE";
            args.content = "hello";
            // Without a target package nothing is sent; with one the broadcast goes out limited to
            // that package.
            assertFalse(ZMessage.send(app, args));
            args.targetPkg = ZM;
            assertTrue(ZMessage.send(app, args));
            Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("hello", broadcast.getStringExtra("_mmessage_content"));
            assertEquals(ZM, broadcast.getPackage());

            // After detach the API refuses work: registerApp throws IllegalStateException, and
            // handleIntent returns false and logs the reason at error level.
            api.detach();
            assertTrue(lines.contains("d detach"));
            try {
                api.registerApp("app1");
                fail();
            } catch (IllegalStateException expected) {
            }
            assertFalse(api.handleIntent(new Intent(), null));
            assertTrue(lines.contains("e handleIntent fail, ex = handleIntent fail, ZMApiImpl has been detached"));
        } finally {
            // Clears the log hook even when an assertion fails.
            api.setLogImpl(null);
        }
    }

    @Test
    public void builderRoundTripsAVideoMessage() {
        // Arguments in order cover, url, duration, size, type, width, height, as the assertion
        // below reads them back.
        ZMMediaMessage message = new ZMMediaMessage(
                new ZMVideoObject("c", "/sdcard/v.mp4", 12, 345L, 2, 64, 48));
        message.title = "t";
        message.description = "d";
        message.thumbData = new byte[] {1, 2};
        message.mediaTagName = "tag";
        message.messageAction = "act";
        message.messageExt = "ext";
        message.sdkVer = Build.SDK_INT;
        // toBundle then fromBundle must keep every field, including the thumbnail bytes and the
        // video subclass.
        ZMMediaMessage back = ZMMediaMessage.Builder.fromBundle(ZMMediaMessage.Builder.toBundle(message));
        assertEquals("t d tag act ext " + Build.SDK_INT, back.title + " " + back.description + " "
                + back.mediaTagName + " " + back.messageAction + " " + back.messageExt + " " + back.sdkVer);
        assertArrayEquals(new byte[] {1, 2}, back.thumbData);
        ZMVideoObject video = (ZMVideoObject) back.mediaObject;
        assertEquals("c /sdcard/v.mp4 12 345 2 64 48", video.cover + " " + video.url + " "
                + video.duration + " " + video.size + " " + video.type + " " + video.width + " " + video.height);
    }
}
