// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): the served ad and the error a stand-in
// ad reports. No ad network is reached; the revenue of a stand-in ad is 0.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

final class StandInAd implements MaxAd, MaxReward, MaxError {
    private final String adUnitId;
    private final int code;
    private final String message;

    StandInAd(String adUnitId) {
        this(adUnitId, 0, null);
    }

    StandInAd(String adUnitId, int code, String message) {
        this.adUnitId = adUnitId;
        this.code = code;
        this.message = message;
    }

    @Override public String getNetworkName() { return "AppLovin"; }
    @Override public double getRevenue() { return 0.0; }
    @Override public String getAdUnitId() { return adUnitId; }
    @Override public String getPlacement() { return null; }
    @Override public int getCode() { return code; }
    @Override public String getMessage() { return message; }
}
