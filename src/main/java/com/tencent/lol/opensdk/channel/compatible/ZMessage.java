package com.tencent.lol.opensdk.channel.compatible;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
      Log.e("ZM.SDK.ZMessage", "send fail, invalid argument");
      return false;
    }
    if (Util.isNullOrNil(args.action)) {
      Log.e("ZM.SDK.ZMessage", "send fail, action is null");
      return false;
    }
    if (Util.isNullOrNil(args.targetPkg)) {
      Log.e("ZM.SDK.ZMessage", "send fail, targetPkg is null");
      return false;
    }
    
    Intent intent = new Intent(args.action);
    // Only the target package receives the message.
    intent.setPackage(args.targetPkg);
    if (args.bundle != null) {
      intent.putExtras(args.bundle);
    }
    String packageName = context.getPackageName();

    
    intent.putExtra("_mmessage_sdkVersion", com.tencent.lol.opensdk.constants.Build.SDK_INT);
    intent.putExtra("_mmessage_appPackage", packageName);
    intent.putExtra("_mmessage_content", args.content);
    intent.putExtra("_mmessage_support_content_type", args.appSupportContentType);
    intent.putExtra("_mmessage_checksum", ZMessageUtil.genCheckSum(args.content, 
      com.tencent.lol.opensdk.constants.Build.SDK_INT, packageName));
    

    context.sendBroadcast(intent);
    Log.d("ZM.SDK.ZMessage", "send zm message, intent=" + intent);
    return true;
  }
}
