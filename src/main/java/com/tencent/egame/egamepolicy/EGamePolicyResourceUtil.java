/*
 * Looks up resource ids by name and type in the calling app's package through
 * Resources.getIdentifier, returning 0 for a null context or a name with no match. getDrawable
 * combines the drawable lookup with Resources.getDrawable and yields null when either step fails.
 * The two styleable methods instead read static fields of the package's R$styleable class by
 * reflection, logging any failure and falling back to null or 0.
 */
package com.tencent.egame.egamepolicy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

public class EGamePolicyResourceUtil {
    public static int getLayoutId(Context context, String layoutName)
    {
        if (context == null)
            return 0;

        // getIdentifier returns 0 when nothing matches, so 0 here means both no context and not
        // found.
        return context.getResources().getIdentifier(layoutName,
                "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String strName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(strName,
                "string", context.getPackageName());
    }

    public static int getDrawableId(Context context, String imageName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(imageName,
                "drawable", context.getPackageName());
    }

    public static int getStyleId(Context context, String styleName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(styleName,
                "style", context.getPackageName());
    }

    public static int getId(Context context, String idName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(idName,
                "id", context.getPackageName());
    }

    public static int getArrayId(Context context, String name)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(name,
                "array", context.getPackageName());
    }

    public static Drawable getDrawable(Context context, String name)
    {
        Drawable drawable = null;
        if (context != null)
        {
            Resources res = context.getResources();
            int drawableId = getDrawableId(context, name);
            // Skips the load for id 0, which Resources.getDrawable would reject with an exception.
            if (drawableId != 0)
            {
                drawable = res.getDrawable(drawableId);
            }
        }
        return drawable;
    }

    public static int getColorId(Context context, String colorName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(colorName,
                "color", context.getPackageName());
    }

    public static int getDimenId(Context context, String dimenName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(dimenName,
                "dimen", context.getPackageName());
    }

    public static int getAnimId(Context context, String animName)
    {
        if (context == null)
            return 0;

        return context.getResources().getIdentifier(animName,
                "anim", context.getPackageName());
    }

    public static int[] getStyleableIntArray(Context context, String name)
    {
        if(context == null)
            return null;

        int[] result = null;
        try {
            // R$styleable is the binary name of the nested styleable class inside the app's
            // generated R class.
            Class<?> localClass = Class.forName(context.getPackageName() + ".R$styleable");
            Field localField = localClass.getDeclaredField(name);
            // The fields are static, hence the null receiver; a field holding a single int fails
            // this cast and falls into the catch, giving null.
            result = (int[]) localField.get(null);
        } catch (Throwable localThrowable) {
            EGamePolicyLog.e("getStyleableIntArray : " + localThrowable.getMessage());
        }
        return result;
    }

    public static int getStyleableIntArrayIndex(Context context, String name)
    {
        if(context == null)
            return 0;

        int result = 0;
        try {
            Class<?> localClass = Class.forName(context.getPackageName() + ".R$styleable");
            Field localField = localClass.getDeclaredField(name);
            // Unboxes an int index field; an array field fails the cast and returns 0, which
            // cannot be told apart from a real index 0.
            result = (Integer) localField.get(null);
        } catch (Throwable localThrowable) {
            EGamePolicyLog.e("getStyleableIntArrayIndex : " + localThrowable.getMessage());
        }
        return result;
    }
}
