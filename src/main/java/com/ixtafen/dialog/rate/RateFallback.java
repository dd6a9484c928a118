package com.ixtafen.dialog.rate;

import android.app.Activity;

import com.ixtafen.util.MarketUtil;

/**
 * Used when the in-app review cannot run: the store page of the app is opened instead.
 */
final class RateFallback {

    static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static void showFallback(Activity activity) {
        MarketUtil.openMarket(activity, activity.getPackageName());
    }
}
