// Stand-in for AppLovin MAX's MaxAd (com.applovin.mediation.MaxAd): the facts of one served ad.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    double getRevenue();

    String getAdUnitId();

    String getPlacement();
}
