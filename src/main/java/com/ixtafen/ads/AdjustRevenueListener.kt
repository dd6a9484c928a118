/*
 * Passes each ad-revenue event to the wrapped listener first. Then, when the ad has a revenue
 * value, it reports that value to Adjust in USD, tagged with the MaxAd network name, ad unit id
 * and placement.
 */
package com.ixtafen.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.applovin.mediation.MaxAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener
import com.ixtafen.sdkx.getRawInfo

internal class AdjustRevenueListener(adListener: AdListener) : WrapAdListener(adListener) {
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        val maxAd = ad.getRawInfo<MaxAd>()
        // When revenue is null, nothing goes to Adjust, though the wrapped listener has already
        // been called.
        ad.revenue?.also {
            val revenue = AdjustAdRevenue("applovin_max_sdk")
            revenue.setRevenue(it.value, "USD")
            revenue.setAdRevenueNetwork(maxAd.networkName)
            revenue.setAdRevenueUnit(maxAd.adUnitId)
            revenue.setAdRevenuePlacement(maxAd.placement)
            Adjust.trackAdRevenue(revenue)
        }
    }
}
