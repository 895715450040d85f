/*
 * Stand-in for the ad network, which is not rebuilt: no ad is fetched or shown, and the screens'
 * content-ad area stays empty.
 */
package com.fennorex.aqasatcharqiya;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    static void showContentAd(Activity activity, LinearLayout contentAdLayout)
    {
    }

    static void onActivityRestart()
    {
    }
}
