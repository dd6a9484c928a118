/*
 * Wraps an AppLovin MAX interstitial for InterstitialAdController. The class is both ad listener
 * and revenue listener, and turns each MAX callback into a controller hook such as onAdFilled,
 * onAdShown, onAdClosed or scheduleRetry. Loading starts on construction, and loadAd swaps in a
 * fresh MAX object for a new activity. reloadAd may first fetch an Amazon bid and hand it to MAX
 * before loading.
 */
package com.ixtafen.ad.applovin

import androidx.fragment.app.FragmentActivity
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ixtafen.ad.base.InterstitialAdController
import com.ixtafen.ad.base.log.AdLog

internal class AppLovinInterstitial(activity: FragmentActivity, private val unitId: String) : InterstitialAdController(activity),
    MaxAdListener, MaxAdRevenueListener{
    /**
     * Inside apply, loadAd is the MAX object's own method. The listeners are set first so that its
     * callbacks reach this object.
     */
    private var interstitialAd: MaxInterstitialAd = MaxInterstitialAd(unitId, activity).apply {
        setListener(this@AppLovinInterstitial)
        setRevenueListener(this@AppLovinInterstitial)
        loadAd()
    }

    /**
     * Tracks only the current MAX object, so it is false after loadAd replaces that object, until
     * the new one loads.
     */
    override fun hasCachedAd(): Boolean {
        return interstitialAd.isReady
    }

    /**
     * Each new MaxInterstitialAd needs its listeners attached again before loading.
     */
    override fun loadAd(activity: FragmentActivity) {
        this.activity = activity
        interstitialAd = MaxInterstitialAd(unitId, activity)
        interstitialAd.setListener(this)
        interstitialAd.setRevenueListener(this)
        interstitialAd.loadAd()
    }

    override fun onAdClicked(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "广告被点击", ad?.networkName)
        recordClick(ad?.networkName)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxInterstitial", "广告展示失败", ad?.networkName, error?.message)
        onAdFailed(msg = ad?.networkName)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "广告展示", ad?.networkName)
        onAdShown(provider = ad?.networkName)
    }

    override fun onAdHidden(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "广告隐藏", ad?.networkName)
        onAdClosed(provider = ad?.networkName)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxInterstitial", "广告加载失败", adUnitId, error?.message)
        // A load failure only triggers a retry in the base class; onAdFailed is used for display
        // failures.
        scheduleRetry()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "广告加载成功", ad?.networkName)
        onAdFilled()
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "获得广告收益", ad?.networkName)
        // A null ad still reports revenue, as 0.0 with unknown as provider and unit.
        onAdRevenue(adProvider = ad?.networkName ?: "unknown",
            revenue = ad?.revenue ?: 0.0,
            adCurrency = "USD",// Max的收益是以USD为单位的
            adUnit = ad?.adUnitId ?: "unknown",
            extra = ad)
    }

    /**
     * Kept per instance, so only the first reloadAd with a slot asks Amazon for a bid; later calls
     * load MAX directly.
     */
    private var amazonBidPending = true

    // With an Amazon slot set, the first reload requests an Amazon bid and hands its result to Max before loading
    override fun reloadAd() {
        amazonSlotId?.let {
            if (amazonBidPending) {
                amazonBidPending = false
                val adLoader = DTBAdRequest()
                adLoader.setSizes(DTBAdSize.DTBVideo(320, 480, it))
                // Both outcomes end in loadAd, so MAX loads whether the bid succeeds or fails,
                // with the response or the error passed under its own key.
                adLoader.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        if(AdLog.instance != null) AdLog.error("MaxInterstitial", "amazon加载失败", "amazon", adError.code, adError.message)
                        interstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                        interstitialAd.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        interstitialAd.setLocalExtraParameter ("amazon_ad_response", dtbAdResponse)
                        interstitialAd.loadAd()
                        if(AdLog.instance != null) AdLog.info("MaxInterstitial", "amazon加载成功", "amazon")
                    }
                })
            } else {
                interstitialAd.loadAd()
            }
        } ?: interstitialAd.loadAd()
    }

    override fun displayAdContent(activity: FragmentActivity?) {
        interstitialAd.showAd()
    }

    companion object {
        /**
         * Shared by all instances; while it is null, reloadAd skips Amazon and loads MAX at once.
         */
        private var amazonSlotId: String? = null
    }

}
