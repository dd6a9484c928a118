/*
 * Bridges an AppLovin MAX app-open ad to SplashAdController by mapping its load, display, click,
 * close and revenue callbacks to the controller's hooks. The ad is created once per instance and
 * starts loading on construction. loadAd only asks that same object to load again.
 */
package com.ixtafen.ad.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ixtafen.ad.base.SplashAdController
import com.ixtafen.ad.base.log.AdLog

internal class AppLovinSplash(context: Context, splashId: String) : SplashAdController(context),
    MaxAdListener, MaxAdRevenueListener{
    /**
     * Inside apply, loadAd is MaxAppOpenAd's own method, so construction starts a load without
     * going through this class's loadAd or its log line.
     */
    private val appOpenAd = MaxAppOpenAd(splashId, context).apply {
        setListener(this@AppLovinSplash)
        loadAd()
        setRevenueListener(this@AppLovinSplash)
    }

    override fun loadAd() {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "加载广告")
        appOpenAd.loadAd()
    }


    override fun onAdClicked(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "广告被点击")
        recordClick(ad?.networkName ?: "unknown")
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxSplash", "广告展示失败", ad?.networkName)
        onAdFailed(from = ad?.networkName ?: "unknown")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "广告展示")
        onAdShown(from = ad?.networkName ?: "unknown")
    }

    /**
     * Success is reported when the ad closes, not when it is displayed.
     */
    override fun onAdHidden(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "广告隐藏")
        // 广告被关闭时触发
        onAdSuccess(from = ad?.networkName ?: "unknown")
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        if(AdLog.instance != null) AdLog.error("MaxSplash", "广告加载失败", error?.code, error?.message, adUnitId)
        // A load failure goes to the base retry, not to onAdFailed, which here marks only display
        // failures.
        scheduleRetry()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "广告加载成功")
        onAdFilled()
    }

    override fun onAdRevenuePaid(ad: MaxAd?) {
        if(AdLog.instance != null) AdLog.info("MaxSplash", "获得广告收益", ad?.networkName)
        // The whole MaxAd is passed as userData, and a null ad gives 0.0 revenue.
        onAdRevenue(adProvider = ad?.networkName ?: "unknown",
            revenue = ad?.revenue ?: 0.0,
            adCurrency = "USD",// Max的收益是以USD为单位的
            adUnit = ad?.adUnitId ?: "unknown",
            userData = ad)
    }
}
