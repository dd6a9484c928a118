// Stand-in for AppLovin MAX's MaxAdFormat (com.applovin.mediation.MaxAdFormat): banner sizes in dp.
package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat(320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat(728, 90);

    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(int widthDp, int heightDp) {
        size = new AppLovinSdkUtils.Size(widthDp, heightDp);
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    /** Full screen width (dp) at the format's height. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new AppLovinSdkUtils.Size(Math.round(dm.widthPixels / dm.density), size.getHeight());
    }
}
