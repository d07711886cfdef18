/*
 * Shows the policy layout in a live activity under Robolectric and checks its text, images and
 * button labels, the log lines each button writes under one tag, an opt-out flag in activity
 * meta-data, and lookups of resources by name. Each test shows the layout through showPolicy,
 * which takes the newest child of the content view, and reads the effects of a click from the log
 * that ShadowLog captured, newest entries last.
 */
package com.tencent.egame.egamepolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.egame.EGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EGamePolicyHelperTest {
    private EGame game;

    @Before
    public void launch() {
        // A fully set-up activity, so the helper has a content view to add its layout to.
        game = Robolectric.buildActivity(EGame.class).setup().get();
    }

    private EGamePolicyLayout showPolicy() {
        EGamePolicyHelper.showPolicy(game, "<p>We collect your position.</p>");
        ViewGroup content = game.findViewById(android.R.id.content);
        // The helper is expected to add the layout as the last child of the content view.
        return (EGamePolicyLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private void click(EGamePolicyLayout layout, int buttonId) {
        layout.findViewById(buttonId).performClick();
    }

    /**
     * Returns the captured messages for the tag in the order they were logged, so the last entries
     * are the newest.
     */
    private List<String> tdmLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDataMaster")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void showsTextImagesAndButtonWords() {
        EGamePolicyLayout layout = showPolicy();
        TextView content = layout.findViewById(R.id.egame_policy_content_tv);
        Spanned text = (Spanned) content.getText();
        assertTrue(text.toString().contains("We collect your position."));
        // The HTML yields two image spans whose sources are the two drawable ids written as
        // decimal strings, in that order.
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, images.length);
        assertEquals(String.valueOf(R.drawable.permissionpos), images[0].getSource());
        assertEquals(String.valueOf(R.drawable.permissionstorage), images[1].getSource());
        assertEquals("Reject", ((Button) layout.findViewById(R.id.egame_policy_reject_btn)).getText().toString());
        assertEquals("Confirm", ((Button) layout.findViewById(R.id.egame_policy_confirm_btn)).getText().toString());
    }

    @Test
    public void confirmEnablesDeviceInfoReportsAndHides() {
        EGamePolicyLayout layout = showPolicy();
        click(layout, R.id.egame_policy_confirm_btn);
        List<String> logs = tdmLogs();
        // Confirm turns device info on somewhere in the log and ends with the confirm report
        // event.
        assertTrue(logs.toString(), logs.contains("enableDeviceInfo true"));
        assertTrue(logs.toString(), logs.get(logs.size() - 1).startsWith("reportEvent 2003 MSDK_POLICY_ACTIVITY_EVENT {action=confirm}"));
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void rejectReportsDisablesDeviceInfoAndHides() {
        EGamePolicyLayout layout = showPolicy();
        click(layout, R.id.egame_policy_reject_btn);
        List<String> logs = tdmLogs();
        // Reject logs in the other order: the reject report comes second to last and turning
        // device info off comes last.
        assertTrue(logs.toString(), logs.get(logs.size() - 2).startsWith("reportEvent 2003 MSDK_POLICY_ACTIVITY_EVENT {action=reject}"));
        assertEquals("enableDeviceInfo false", logs.get(logs.size() - 1));
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void reportDisabledByActivityMetaDataSendsNoEvent() throws Exception {
        PackageManager packageManager = game.getPackageManager();
        // Puts the opt-out flag into the activity's meta-data through the shadow package manager
        // before the layout is shown.
        ActivityInfo info = packageManager.getActivityInfo(game.getComponentName(), 0);
        info.metaData = new Bundle();
        info.metaData.putBoolean("EGame_POLICY_TDM_REPORT_DISABLE", true);
        shadowOf(packageManager).addOrUpdateActivity(info);

        click(showPolicy(), R.id.egame_policy_confirm_btn);
        // No log line may be a report event; other lines, such as the device-info ones, may still
        // appear.
        for (String message : tdmLogs()) {
            assertFalse(message, message.startsWith("reportEvent"));
        }
    }

    @Test
    public void resourceLookupsFindNamesAndGiveZeroForUnknown() {
        assertEquals(R.layout.egame_policy_layout, EGamePolicyResourceUtil.getLayoutId(game, "egame_policy_layout"));
        assertEquals(R.id.egame_policy_content_tv, EGamePolicyResourceUtil.getId(game, "egame_policy_content_tv"));
        assertEquals(R.id.egame_policy_reject_btn, EGamePolicyResourceUtil.getId(game, "egame_policy_reject_btn"));
        assertEquals(R.id.egame_policy_confirm_btn, EGamePolicyResourceUtil.getId(game, "egame_policy_confirm_btn"));
        assertEquals(R.drawable.permissionpos, EGamePolicyResourceUtil.getDrawableId(game, "permissionpos"));
        assertEquals(R.drawable.permissionstorage, EGamePolicyResourceUtil.getDrawableId(game, "permissionstorage"));
        // Names that match no resource give 0 rather than throwing.
        assertEquals(0, EGamePolicyResourceUtil.getLayoutId(game, "unknown_layout"));
        assertEquals(0, EGamePolicyResourceUtil.getId(game, "unknown_id"));
        assertEquals(0, EGamePolicyResourceUtil.getDrawableId(game, "unknown_drawable"));
    }
}
