/*
 * Launches a named activity in another app with an explicit intent carrying the sender's package,
 * the SDK version, the content, a checksum over those three and an optional token. send validates
 * Args, fills in a default entry class, builds the intent, and then starts it. On Android Q and
 * later it fires the intent through a PendingIntent and falls back to a direct start if that
 * throws; on earlier versions it starts the activity directly. Args is filled by the caller and
 * may be changed by send.
 */
package com.tencent.lol.opensdk.channel;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tencent.lol.opensdk.channel.compatible.ZMessageUtil;
import com.tencent.lol.opensdk.constants.ConstantsAPI;
import com.tencent.lol.opensdk.utils.Log;
import com.tencent.lol.opensdk.utils.Util;

public class ZMessageAct
{
  private static final String TAG = "ZM.SDK.ZMessageAct";
  public static final String ZM_ENTRY_PACKAGE_NAME = "com.tencent.qt.qtl";
  /**
   * Equals ZM_ENTRY_PACKAGE_NAME followed by DEFAULT_ENTRY_CLASS_NAME, the same name send derives
   * when that package is the target and no class is given.
   */
  public static final String ZM_MSG_ENTRY_CLASS_NAME = "com.tencent.qt.qtl.opensdk.entry.OpenSDKEntryActivity";
  public static final String DEFAULT_ENTRY_CLASS_NAME = ".opensdk.entry.OpenSDKEntryActivity";
  
  public static class Args
  {
    public String targetPkgName;
    public String targetClassName;
    public String token;
    public String content;
    public Bundle bundle;
    /**
     * -1 means the caller chose no flags, so send adds NEW_TASK and MULTIPLE_TASK instead of
     * replacing the intent's flags.
     */
    public static final int INVALID_FLAGS = -1;
    public int flags = INVALID_FLAGS;
    
    public Args() {}
    
    public String toString()
    {
      return "targetPkgName:" + this.targetPkgName + ", targetClassName:" + this.targetClassName + ", content:" + this.content + ", flags:" + this.flags + ", bundle:" + this.bundle;
    }
  }
  
  public static boolean send(Context context, Args args)
  {
    if ((context == null) || (args == null)) {
      Log.e(TAG, "send fail, invalid argument");
      return false;
    }
    if (Util.isNullOrNil(args.targetPkgName)) {
      Log.e(TAG, "send fail, invalid targetPkgName, targetPkgName = " + args.targetPkgName);
      return false;
    }
    if (Util.isNullOrNil(args.targetClassName)) {
      // Written back into args, so the caller's object keeps the derived name; e.g. package "a.b"
      // becomes "a.b.opensdk.entry.OpenSDKEntryActivity".
      args.targetClassName = (args.targetPkgName + DEFAULT_ENTRY_CLASS_NAME);
    }
    Log.d(TAG, "send, targetPkgName = " + args.targetPkgName + ", targetClassName = " + args.targetClassName);
    
    
    Intent intent = new Intent();
    intent.setClassName(args.targetPkgName, args.targetClassName);
    
    if (args.bundle != null) {
      intent.putExtras(args.bundle);
    }
    String packageName = context.getPackageName();
    
    // These extras are put after the caller's bundle, so they overwrite any bundle entries that
    // use the same keys.
    intent.putExtra(ConstantsAPI.SDK_VERSION, com.tencent.lol.opensdk.constants.Build.SDK_INT);
    intent.putExtra(ConstantsAPI.APP_PACKAGE, packageName);
    intent.putExtra(ConstantsAPI.CONTENT, args.content);
    intent.putExtra(ConstantsAPI.CHECK_SUM, ZMessageUtil.genCheckSum(args.content, com.tencent.lol.opensdk.constants.Build.SDK_INT, packageName));
    intent.putExtra(ConstantsAPI.TOKEN, args.token);
    
    if (args.flags == ZMessageAct.Args.INVALID_FLAGS)
    {
      // NEW_TASK is needed to start an activity from a context that is not itself an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    } else {
      // setFlags replaces every flag, so a caller-supplied value must include NEW_TASK itself when
      // the context is not an activity.
      intent.setFlags(args.flags);
    }try
    {
      // Any exception from either path makes send return false, including one from the
      // direct-start fallback inside sendUsingPendingIntent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        sendUsingPendingIntent(context, intent);
      } else
        context.startActivity(intent);
    }
    catch (Exception e) {
      Log.e(TAG, "send fail, ex = " + e.getMessage());
      return false;
    }
    Log.d(TAG, "send zm message, intent=" + intent);
    return true;
  }
  
  private static void sendUsingPendingIntent(Context context, Intent intent) {
    try {
      Log.i(TAG, "sendUsingPendingIntent");
      // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for request code 3 is reused
      // and its extras are replaced by this intent's.
      PendingIntent pending_intent = PendingIntent.getActivity(context, ConstantsAPI.LaunchZM.LAUNCH_ZM_ENTRY_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      pending_intent.send(context, ConstantsAPI.LaunchZM.LAUNCH_ZM_ENTRY_PENDING_INTENT_SEND_CODE, null, new PendingIntent.OnFinished()
      {
        
        
        public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras)
        {
          Log.i(TAG, "sendUsingPendingIntent onSendFinished resultCode: " + resultCode + ", resultData: " + resultData);
        }
      }, null);
    } catch (Exception e) {
      Log.e(TAG, "sendUsingPendingIntent fail, ex = " + e.getMessage());
      // If the PendingIntent path fails, the activity is started directly; if that also throws,
      // the exception reaches the catch in send.
      context.startActivity(intent);
    }
  }
}
