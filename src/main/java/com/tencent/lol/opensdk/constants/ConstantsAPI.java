/*
 * Shared keys and codes for the message channels: intent extra names, PendingIntent request and
 * send codes, content-type bit flags and the receiving app's package name.
 */
package com.tencent.lol.opensdk.constants;

public abstract interface ConstantsAPI
{
  public static final int COMMAND_UNKNOWN = 0;
  public static final int COMMAND_SENDMESSAGE_TO_ZM = 2;
  public static final int COMMAND_LAUNCH_BY_ZM = 4;
  
  public static final String SDK_VERSION = "_mmessage_sdkVersion";
  public static final String APP_PACKAGE = "_mmessage_appPackage";
  public static final String CONTENT = "_mmessage_content";
  public static final String APP_SUPORT_CONTENT_TYPE = "_mmessage_support_content_type";
  public static final String CHECK_SUM = "_mmessage_checksum";
  public static final String TOKEN = "_message_token";
  
  public static final class LaunchZM
  {
    public static final int LAUNCH_PENDING_INTENT_REQUEST_CODE = 1;
    public static final int LAUNCH_PENDING_INTENT_SEND_CODE = 2;
    /**
     * Codes 3 and 4 are the request and send codes ZMessageAct uses when it launches an entry
     * activity through a PendingIntent.
     */
    public static final int LAUNCH_ZM_ENTRY_PENDING_INTENT_REQUEST_CODE = 3;
    public static final int LAUNCH_ZM_ENTRY_PENDING_INTENT_SEND_CODE = 4;
  }
  
  public static final class AppSupportContentFlag
  {
    /**
     * Each flag is a distinct bit, so flags combine with | into the APP_SUPORT_CONTENT_TYPE extra,
     * e.g. text plus video is 1 | 8 = 9.
     */
    public static final long MMAPP_SUPPORT_TEXT = 1L;
    public static final long MMAPP_SUPPORT_PICTURE = 2L;
    public static final long MMAPP_SUPPORT_LOCATION = 4L;
    public static final long MMAPP_SUPPORT_VIDEO = 8L;
    public static final long MMAPP_SUPPORT_AUDIO = 16L;
    public static final long MMAPP_SUPPORT_WEBPAGE = 32L;
  }
  
  public static final class ZMApp
  {
    /**
     * Same value as ZMessageAct.ZM_ENTRY_PACKAGE_NAME.
     */
    public static final String ZMAPP_PACKAGE_NAME = "com.tencent.qt.qtl";
  }
}
