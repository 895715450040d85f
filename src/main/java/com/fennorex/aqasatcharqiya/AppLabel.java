/*
 * Resolves the app's display label: getDefaultId gives the manifest's label resource id, which
 * getText turns into a string.
 */
package com.fennorex.aqasatcharqiya;

import android.content.Context;

/**
 * The app's name, as the manifest labels it.
 */
final class AppLabel
{
    private AppLabel()
    {
    }

    static int getDefaultId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getText(Context context, int labelResId)
    {
        // Any id of zero or less falls back to the package manager's label.
        return labelResId > 0 ? context.getString(labelResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
