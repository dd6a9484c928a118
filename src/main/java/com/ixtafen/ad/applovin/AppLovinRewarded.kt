/*
 * Adapts an AppLovin MAX rewarded ad to VideoAdBase by forwarding each MAX callback to a base
 * hook. Load success goes to onFilled, load failure to scheduleRetry, display to onShown, the
 * reward to onRewarded and the close to finishWithResult. The ad object comes from
 * MaxRewardedAd.getInstance, and loading begins as soon as the class is constructed.
 */
package com.ixtafen.ad.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ixtafen.ad.base.VideoAdBase
import com.ixtafen.ad.base.log.AdLog

internal class AppLovinRewarded(activity: Activity, private val unitId: String) : VideoAdBase(activity),
    MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * The !! throws NullPointerException if getInstance returns null, which fails construction.
     * Listeners are attached here, before the first load.
     */
    private var rewardedAd: MaxRewardedAd = MaxRewardedAd.getInstance(unitId, activity)!!.apply {
        setListener(this@AppLovinRewarded)
        setRevenueListener(this@AppLovinRewarded)
        loadAd()
    }

    override fun isReady(): Boolean {
        return rewardedAd.isReady
    }

    override fun load(activity: Activity) {
        this.activity = activity
        rewardedAd = MaxRewardedAd.getInstance(unitId, activity)!!
        rewardedAd.loadAd()
    }

    override fun onAdClicked(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "广告被点击", ad?.networkName)
        // Missing ad info is reported as unknown in each callback that reports a provider.
        recordClick(ad?.networkName ?: "unknown")
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxVideo", "广告展示失败", ad?.networkName, error?.message)
        onFailed(ad?.networkName ?: "unknown")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "广告展示", ad?.networkName)
        onShown(ad?.networkName ?: "unknown")
    }

    override fun onAdHidden(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "广告隐藏", ad?.networkName)
        // The close is the point where the base class receives the final result.
        finishWithResult(ad?.networkName ?: "unknown")
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxVideo", "广告加载失败", adUnitId, error?.message)
        scheduleRetry()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "广告加载成功", ad?.networkName)
        onFilled(ad?.networkName ?: "unknown")
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "获得广告收益", ad?.networkName)
        recordRevenue(adProvider = ad?.networkName ?: "unknown",
            d = ad?.revenue ?: 0.0,
            adCurrency = "USD",// Max的收益是以USD为单位的
            adUnit = ad?.adUnitId ?: "unknown",
            extra = ad)
    }

    /**
     * Start and completion events are ignored; the reward is reported only through onUserRewarded.
     */
    override fun onRewardedVideoCompleted(ad: MaxAd?) {}

    override fun onRewardedVideoStarted(ad: MaxAd?) {}

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        if(AdLog.instance != null) AdLog.info("MaxVideo", "获得激励奖励", ad?.networkName)
        onRewarded(ad?.networkName ?: "unknown")
    }

    override fun destroy() {
        rewardedAd.loadAd()
    }

    /**
     * Shows the ad held by rewardedAd, the same object that isReady checks.
     */
    override fun showFallback() {
        rewardedAd.showAd()
    }
}
