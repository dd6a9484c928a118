/*
 * Wraps an AppLovin MAX rewarded ad behind the BaseAdLoader contract. The init block wires revenue
 * and lifecycle callbacks to the AdListener. Load and display failures schedule a reload on the
 * main handler with exponential backoff, while closing the ad reloads at once. show only registers
 * the result callback when an ad is ready. deliverResult later passes REWARD, COMPLETE or FAIL,
 * depending on whether onUserRewarded fired before the ad was hidden.
 */
package com.ixtafen.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue
import com.ixtafen.sdkx.AdType
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class MaxRewardedVideoAd(private val activity: Activity, adUnitId: String, private val listener: AdListener)
    : BaseAdLoader(activity, adUnitId, listener) {
    private val ad = Ad(AdType.VIDEO, "applovinMax", adUnitId)
    private val rewardedAd: MaxRewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)


    init {
        // Revenue is reported from MaxAd.revenue with the currency fixed as USD.
        rewardedAd.setRevenueListener { maxAd ->
            listener.onAdRevenue(MaxAdConverter.toAd(maxAd).copy(
                revenue = AdRevenue(maxAd.revenue, "USD")
            ))
        }

        rewardedAd.setListener(object : MaxRewardedAdListener{

            // Backoff exponent shared by load and display failures; each failure increments it and
            // a successful load resets it.
            private var retryCount = initialRetryCount()

            /**最后一个视频是否已发放奖励*/
            private var rewarded = false

            override fun onAdLoaded(maxAd: MaxAd) {
                retryCount = initialRetryCount()
                listener.onAdLoaded(MaxAdConverter.toAd(maxAd))
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // Post-increment uses the old count: 0 gives 2^0 = 1 s = 1000 ms and 3 gives 8000
                // ms, each times the error's delay factor, with the exponent capped at
                // maxRetryExponent().
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(maxRetryExponent(), retryCount++).toDouble()).toLong()) * MaxAdConverter.retryDelayFactor(error)
                mainHandler().postDelayed({ reloadAd(rewardedAd) },delayMillis)
                // A failed load has no MaxAd, so the listener gets the Ad built from the unit id.
                listener.onAdFailedToLoad(ad,Exception("errCode:${error.code} msg:${error.message}"))
            }

            override fun onAdHidden(maxAd: MaxAd) {
                mainHandler().post { reloadAd(rewardedAd) }
                listener.onAdClosed(MaxAdConverter.toAd(maxAd))
                // The flag picks REWARD or COMPLETE and is then cleared, so the next showing
                // starts unrewarded.
                deliverResult(if(rewarded) AdResult.REWARD else AdResult.COMPLETE)
                rewarded = false
            }

            override fun onAdDisplayed(ad: MaxAd) {
                listener.onAdShown(MaxAdConverter.toAd(ad))
            }

            override fun onAdClicked(ad: MaxAd) {
                listener.onAdClicked(MaxAdConverter.toAd(ad))
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(maxRetryExponent(), retryCount++).toDouble()).toLong()) * MaxAdConverter.retryDelayFactor(error)
                mainHandler().postDelayed({ reloadAd(rewardedAd) },delayMillis)
                listener.onAdFailedToShow(ad,Exception("video errCode:${error.code} msg:${error.message}"))
                // Display failures report FAIL through the result callback as well as the
                // listener.
                deliverResult(AdResult.FAIL)
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                listener.onAdRewarded(MaxAdConverter.toAd(ad))
                rewarded = true
            }

            override fun onRewardedVideoStarted(maxAd: MaxAd) {

            }

            override fun onRewardedVideoCompleted(maxAd: MaxAd) {

            }
        })

    }

    /**
     * When no ad is ready, the callback gets FAIL at once and is never registered for
     * deliverResult.
     */
    override fun show(callback: ((AdResult) -> Unit)?) {
        if(isAdReady()){
            setResultCallback(callback)
            rewardedAd.showAd()
        }else{
            callback?.invoke(AdResult.FAIL)
        }
    }

    fun isAdReady(): Boolean {
        return rewardedAd.isReady
    }

    fun loadAd(){
        // The first load runs on the background executor, and later reloads come from the listener
        // callbacks.
        backgroundExecutor().execute { reloadAd(rewardedAd) }
    }

    private fun reloadAd(rewardedAd: MaxRewardedAd) {
        rewardedAd.loadAd()
    }
}
