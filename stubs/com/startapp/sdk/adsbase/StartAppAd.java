// Stand-in for StartApp's StartAppAd (com.startapp.sdk.adsbase.StartAppAd): the static show calls the
// screens make. Shows nothing; counts and logs each request.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    private static int requests;

    public static void showAd(Context context) {
        requests++;
        Log.i("StartAppAd", "showAd #" + requests + " from " + context.getClass().getSimpleName());
    }

    public static void onBackPressed(Context context) {
        requests++;
        Log.i("StartAppAd", "onBackPressed #" + requests + " from " + context.getClass().getSimpleName());
    }
}
