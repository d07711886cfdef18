/*
 * Compile-time version constants for the SDK; the class cannot be instantiated, and both version
 * getters always return 0.
 */
package com.tencent.lol.opensdk.constants;

public final class Build
{
  public static final int SDK_INT = 268435456;
  public static final String SDK_VERSION_NAME = "android 1.0.0";
  /**
   * Two above SDK_INT and MIN_SDK_INT, which are equal to each other.
   */
  public static final int SUPPORT_SHARE_TEXT_TO_MengYouQuan_SDK_INT = 268435458;
  public static final int SUPPORT_SHARE_IMAGE_TO_MengYouQuan_SDK_INT = 268435458;
  
  public static final int SUPPORT_SHARE_VIDEO_TO_MengYouQuan_SDK_INT = 268435456;
  public static final int MIN_SDK_INT = 268435456;
  
  private Build() { throw new RuntimeException(getClass().getSimpleName() + " should not be instantiated");
  }
  
  public static int getMajorVersion() {
    return 0;
  }
  
  public static int getMinorVersion() {
    return 0;
  }
}
