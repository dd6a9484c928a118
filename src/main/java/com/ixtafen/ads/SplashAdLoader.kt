/*
 * Wraps one MAX app-open ad unit used as the splash, with the same flow as the interstitial
 * loader: callbacks go to the AdListener through MaxAdConverter, a hidden or failed display
 * delivers COMPLETE or FAIL and reloads, and a failed load retries after a delay from the retry
 * count, doubled for negative error codes. delayShow adds a poll on the main handler that shows
 * the ad as soon as it is ready.
 */
package com.ixtafen.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue

/** An app-open ad shown as the splash. */
internal class SplashAdLoader(activity: Activity, adUnitId: String, listener: AdListener) :
    BaseAdLoader(activity, adUnitId, listener), MaxAdListener {
    private val appOpenAd = MaxAppOpenAd(adUnitId, activity)
    private var retryCount = initialRetryCount()

    init {
        appOpenAd.setListener(this)
        appOpenAd.setRevenueListener { maxAd ->
            adListener.onAdRevenue(MaxAdConverter.toAd(maxAd).copy(revenue = AdRevenue(maxAd.revenue, "USD")))
        }
    }

    fun loadAd() {
        appOpenAd.loadAd()
    }

    fun isAdReady(): Boolean = appOpenAd.isReady

    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isAdReady()) {
            setResultCallback(callback)
            appOpenAd.showAd()
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    /** Shows the splash once it is ready, waiting at most [millis]. */
    fun delayShow(millis: Int) {
        val deadline = System.currentTimeMillis() + millis
        val check = object : Runnable {
            override fun run() {
                // The first check runs at once, then one every 200 ms, and show() is called with
                // no callback passed. Example: delayShow(1000) with the ad ready at 450 ms shows
                // it on the check at about 600 ms; if it never becomes ready, polling stops after
                // about 1000 ms and nothing is shown or reported.
                if (isAdReady()) show()
                else if (System.currentTimeMillis() < deadline) mainHandler().postDelayed(this, 200L)
            }
        }
        mainHandler().post(check)
    }

    override fun onAdLoaded(ad: MaxAd) {
        retryCount = initialRetryCount()
        adListener.onAdLoaded(MaxAdConverter.toAd(ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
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
