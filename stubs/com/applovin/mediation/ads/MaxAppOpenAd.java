// Stand-in for AppLovin MAX's MaxAppOpenAd (com.applovin.mediation.ads.MaxAppOpenAd):
// fills at once, shows for 5 s; see FullscreenStandIn.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends FullscreenStandIn {
    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, context, 5000L);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
