/*
 * Helpers for the message channels: one checks that an intent resolves to an activity in a given
 * package, the other computes the checksum sent with each message.
 */
package com.tencent.lol.opensdk.channel.compatible;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tencent.lol.opensdk.utils.MD5;
import com.tencent.lol.opensdk.utils.Util;

import java.util.List;

public class ZMessageUtil
{
  private ZMessageUtil() {}
  
  public static boolean isIntentAvailable(Context context, Intent intent, String targetPkgName)
  {
    if (Util.isNullOrNil(targetPkgName)) {
      return false;
    }
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
    if (list != null) {
      int size = list.size();
      if (size > 0) {
        for (int i = 0; i < size; i++) {
          ResolveInfo resolveInfo = list.get(i);
          // Only a match on package name counts; other apps that also resolve the intent are
          // skipped.
          if (targetPkgName.equals(resolveInfo.activityInfo.packageName)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  public static byte[] genCheckSum(String content, int sdkVersion, String packageName)
  {
    StringBuffer sb = new StringBuffer();
    if (content != null) {
      sb.append(content);
    }
    String tmpS = "mMcShCsTr";
    
    sb.append(sdkVersion).append(packageName).append(tmpS);
    // 0x9 - 0x8 is 1 and 0x11 - 0x8 is 9, so the eight characters from index 1 are kept. The
    // appended nine-character constant keeps the string at least nine long, so substring never
    // fails. E.g. content "hi", version 268435456 and package "a.b" keep "i2684354".
    tmpS = sb.toString().substring(0x9 - 0x8, 0x11 - 0x8);
    


    return MD5.getMessageDigest(tmpS.getBytes()).getBytes();
  }
}
