// Stand-in for the notch (display cutout) SDK: answers from the activity's window, its display
// and the WindowInsets it is given.
package com.tencent.kgvmp.notch;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class NotchManager {

    private static final NotchManager instance = new NotchManager();

    public static NotchManager getInstance() {
        return instance;
    }

    /** Lets the activity's window lay out into the cutout area. */
    public void createNotchSupport(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    public boolean hasNotchSupport(Activity activity, WindowInsets insets) {
        return cutout(activity, insets) != null;
    }

    public List<Rect> getNotchSize(Activity activity, WindowInsets insets) {
        DisplayCutout cutout = cutout(activity, insets);
        return cutout == null ? new ArrayList<Rect>() : cutout.getBoundingRects();
    }

    /** True when the user has the system blacken the status bar area over the notch. */
    public boolean isHideNotch(Activity activity) {
        return Settings.Global.getInt(activity.getContentResolver(), "force_black", 0) == 1
                || Settings.Secure.getInt(activity.getContentResolver(), "display_notch_status", 0) == 1;
    }

    /** {width, height} of the whole display, system bars included. */
    public int[] getDisplayRealSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    private DisplayCutout cutout(Activity activity, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        if (insets == null) {
            insets = activity.getWindow().getDecorView().getRootWindowInsets();
        }
        return insets == null ? null : insets.getDisplayCutout();
    }
}
