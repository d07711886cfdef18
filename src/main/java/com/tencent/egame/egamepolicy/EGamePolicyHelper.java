package com.tencent.egame.egamepolicy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Starts the privacy-policy screen over an activity and handles its two buttons: confirm enables
 * device info, reject disables it; both report the action through TDataMaster and hide the screen.
 */
public class EGamePolicyHelper implements EGamePolicyLayout.OnClickListener {
    private static final String EGame_POLICY_ACTION_CONFIRM = "confirm";
    private static final String EGame_POLICY_ACTION_REJECT = "reject";

    private EGamePolicyLayout mPolicyLayout;

    /**
     * Called from the Unity side with the game activity and the policy text as HTML. The layout is
     * built on the UI thread, over the activity's content.
     */
    public static void showPolicy(final Activity activity, final String policyHtml) {
        EGamePolicyTDMHelper.init(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EGamePolicyHelper helper = new EGamePolicyHelper();
                helper.mPolicyLayout = new EGamePolicyLayout(activity);
                helper.mPolicyLayout.setPolicyContentWithHtml(policyHtml);
                helper.mPolicyLayout.setOnClickListener(helper);
                activity.addContentView(helper.mPolicyLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * The meta-data of the activity's manifest entry; an empty Bundle when it has none or the
     * context is not an activity.
     */
    public static Bundle getMetaDataInActivity(Context context) {
        if (context instanceof Activity) {
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        ((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    return info.metaData;
                }
            } catch (PackageManager.NameNotFoundException e) {
                EGamePolicyLog.w("get activity meta-data failed : " + e.getMessage());
            }
        }
        return new Bundle();
    }

    @Override
    public void onConfirmBtnClick() {
        EGamePolicyTDMHelper.enableDeviceInfo(true);
        EGamePolicyTDMHelper.reportEvent(EGamePolicyTDMHelper.getEventMap(EGame_POLICY_ACTION_CONFIRM));
        mPolicyLayout.setLayoutVisibility(View.GONE);
    }

    @Override
    public void onRejectBtnClick() {
        EGamePolicyTDMHelper.reportEvent(EGamePolicyTDMHelper.getEventMap(EGame_POLICY_ACTION_REJECT));
        EGamePolicyTDMHelper.enableDeviceInfo(false);
        mPolicyLayout.setLayoutVisibility(View.GONE);
    }
}
