/*
 * Wraps one MAX interstitial ad unit: it loads the ad, shows it when ready and turns each MAX
 * callback into the matching AdListener call, converting the MaxAd with MaxAdConverter. show keeps
 * the caller's callback only when an ad is ready; onAdHidden then delivers COMPLETE and
 * onAdDisplayFailed delivers FAIL, and both start loading the next ad. A failed load is retried
 * after retryDelayMillis of the retry count, times two for a negative error code, and a successful
 * load resets the count. Revenue events copy the ad's revenue, tagged as USD.
 */
package com.ixtafen.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue

/** A MAX interstitial; the show result is COMPLETE when it closes, FAIL when it cannot show. */
internal class InterstitialAdLoader(activity: Activity, adUnitId: String, listener: AdListener) :
    BaseAdLoader(activity, adUnitId, listener), MaxAdListener {
    private val interstitialAd = MaxInterstitialAd(adUnitId, activity)
    private var retryCount = initialRetryCount()

    init {
        interstitialAd.setListener(this)
        interstitialAd.setRevenueListener { maxAd ->
            adListener.onAdRevenue(MaxAdConverter.toAd(maxAd).copy(revenue = AdRevenue(maxAd.revenue, "USD")))
        }
    }

    fun loadAd() {
        interstitialAd.loadAd()
    }

    fun isAdReady(): Boolean = interstitialAd.isReady

    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isAdReady()) {
            setResultCallback(callback)
            interstitialAd.showAd()
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        retryCount = initialRetryCount()
        adListener.onAdLoaded(MaxAdConverter.toAd(ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // The current retry count goes into the delay and is then raised by one, so each failure
        // in a row waits per the next count until onAdLoaded resets it.
        mainHandler().postDelayed({ loadAd() }, retryDelayMillis(retryCount++) * MaxAdConverter.retryDelayFactor(error))
    }

    override fun onAdDisplayed(ad: MaxAd) = adListener.onAdShown(MaxAdConverter.toAd(ad))

    override fun onAdClicked(ad: MaxAd) = adListener.onAdClicked(MaxAdConverter.toAd(ad))

    override fun onAdHidden(ad: MaxAd) {
        adListener.onAdClosed(MaxAdConverter.toAd(ad))
        deliverResult(AdResult.COMPLETE)
        loadAd()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        adListener.onAdFailedToShow(MaxAdConverter.toAd(ad), Exception("errCode:${error.code} msg:${error.message}"))
        deliverResult(AdResult.FAIL)
        loadAd()
    }
}
