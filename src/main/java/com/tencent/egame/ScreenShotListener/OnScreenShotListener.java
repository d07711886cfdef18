package com.tencent.egame.ScreenShotListener;

/**
 * Handed in by the Unity side; told the path of each new screenshot once.
 */
public interface OnScreenShotListener {
    void onShot(String imagePath);
}
