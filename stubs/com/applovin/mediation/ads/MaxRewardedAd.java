// Stand-in for AppLovin MAX's MaxRewardedAd (com.applovin.mediation.ads.MaxRewardedAd): one instance
// per ad unit; fills at once, plays for 15 s in an empty full-screen window. Only a full view calls
// onRewardedVideoCompleted and onUserRewarded before onAdHidden; an early close only hides.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullscreenStandIn {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity, 15000L);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId, activity);
            INSTANCES.put(adUnitId, ad);
        } else {
            ad.context = activity;
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onStarted(StandInAd ad) {
        if (listener != null) ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
    }

    @Override
    void onFullView(StandInAd ad) {
        if (listener == null) return;
        MaxRewardedAdListener l = (MaxRewardedAdListener) listener;
        l.onRewardedVideoCompleted(ad);
        l.onUserRewarded(ad, ad);
    }
}
