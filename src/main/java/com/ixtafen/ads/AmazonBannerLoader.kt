/*
 * Requests an Amazon bid for one banner slot and then always starts the MAX banner load. It
 * attaches either the Amazon response or the error to the MAX view as a local extra parameter. The
 * slot size follows the MAX leader format on tablets and the banner format otherwise.
 */
package com.ixtafen.ads

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView

internal class AmazonBannerLoader(slotId: String, isTablet: Boolean) {
    private val bannerSize: DTBAdSize
    init {
        val adFormat = if (isTablet) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        val size = adFormat.size
        bannerSize = DTBAdSize(size.width, size.height, slotId)
    }

    fun loadBanner(adView: MaxAdView) {
        DTBAdRequest().apply {
            setSizes(bannerSize)
            loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    // A failed bid still loads the MAX banner, so an Amazon error never stops the
                    // ad.
                    adView.setLocalExtraParameter("amazon_ad_error", adError)
                    adView.loadAd()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    adView.loadAd()
                }
            })
        }
    }
}
