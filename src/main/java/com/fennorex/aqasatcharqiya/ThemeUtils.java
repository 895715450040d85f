package com.fennorex.aqasatcharqiya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id that a theme attribute points at, or 0.
     */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    static int textColor(Context context)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    static int dimmedColor(Context context, int color)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return -1;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
