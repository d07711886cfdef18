/*
 * Copies plain text to the system clipboard and reads it back. The read works only after a copy
 * has run in this process, because only copyTextToClipboard fills the shared static clipboard
 * field.
 */
package com.tencent.egame;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public class ClipboardTools {
    public static ClipboardManager clipboard;

    // 复制到剪贴板
    public static void copyTextToClipboard(Context context, String text) {
        try {
            clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("data", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception error) {
            Log.d("game", "copyTextToClipboard:  error " + error);
        }
    }

    // 获取剪贴板的内容
    public static String getTextFromClipboard() {
        try {
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                ClipDescription des = clipboard.getPrimaryClipDescription();
                if (des.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // Only the first item of the clip is read, and only when its description lists
                    // plain text.
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    return item.getText().toString();
                }
            }
        } catch (Exception error) {
            Log.d("game", "getTextFromClipboard:  error " + error);
        }

        // Returns the literal string "null", not a null reference. That happens when nothing was
        // copied yet, the clip is not plain text, or reading throws.
        return "null";
    }
}
