/*
 * Reports voice as unavailable: both checks always return false, and the constructor and
 * permission request do nothing.
 */
package com.tencent.grobot.voice;

import android.content.Context;

public class VoiceDelegate {
    public VoiceDelegate(Context context) {
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean checkVoicePermission() {
        return false;
    }

    public void requestVoicePermission() {
    }
}
