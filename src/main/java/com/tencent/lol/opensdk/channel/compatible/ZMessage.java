/*
 * Sends content to another app as a broadcast limited to one package. It carries the same sender,
 * version, content and checksum extras as ZMessageAct, plus a bit set of supported content types.
 * send returns false without sending when context, args, action or target package is missing, and
 * returns true once sendBroadcast has been called.
 */
package com.tencent.lol.opensdk.channel.compatible;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.lol.opensdk.constants.ConstantsAPI;
import com.tencent.lol.opensdk.utils.Log;
import com.tencent.lol.opensdk.utils.Util;

public class ZMessage
{
  private static final String TAG = "ZM.SDK.ZMessage";
  
  public static class Args
  {
    public String targetPkg;
    public String action;
    public String content;
    public Bundle bundle;
    public long appSupportContentType;
    
    public Args() {}
  }
  
  public static boolean send(Context context, Args args) { if ((context == null) || (args == null)) {
      Log.e(TAG, "send fail, invalid argument");
      return false;
    }
    if (Util.isNullOrNil(args.action)) {
      Log.e(TAG, "send fail, action is null");
      return false;
    }
    if (Util.isNullOrNil(args.targetPkg)) {
      Log.e(TAG, "send fail, targetPkg is null");
      return false;
    }
    
    Intent intent = new Intent(args.action);
    // Only the target package receives the message.
    intent.setPackage(args.targetPkg);
    if (args.bundle != null) {
      intent.putExtras(args.bundle);
    }
    String packageName = context.getPackageName();

    
    // Set after the caller's bundle, so these keys override any bundle entries with the same
    // names.
    intent.putExtra(ConstantsAPI.SDK_VERSION, com.tencent.lol.opensdk.constants.Build.SDK_INT);
    intent.putExtra(ConstantsAPI.APP_PACKAGE, packageName);
    intent.putExtra(ConstantsAPI.CONTENT, args.content);
    // Bit set of ConstantsAPI.AppSupportContentFlag values, e.g. text plus picture is 1 | 2 = 3;
    // it is 0 when the caller leaves it unset.
    intent.putExtra(ConstantsAPI.APP_SUPORT_CONTENT_TYPE, args.appSupportContentType);
    intent.putExtra(ConstantsAPI.CHECK_SUM, ZMessageUtil.genCheckSum(args.content, 
      com.tencent.lol.opensdk.constants.Build.SDK_INT, packageName));
    

    context.sendBroadcast(intent);
    Log.d(TAG, "send zm message, intent=" + intent);
    return true;
  }
}
