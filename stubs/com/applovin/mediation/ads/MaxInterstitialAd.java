// Stand-in for AppLovin MAX's MaxInterstitialAd (com.applovin.mediation.ads.MaxInterstitialAd):
// fills at once, shows an empty full-screen window for 5 s; see FullscreenStandIn.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenStandIn {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, 5000L);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
