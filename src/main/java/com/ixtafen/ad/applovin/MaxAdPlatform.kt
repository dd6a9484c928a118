/*
 * Plugs AppLovin MAX into the AdManager base: init starts the SDK, registers a debugger folder and
 * makes the splash ad when a splash id was set. The other ad objects need an activity, so
 * canShowBanner creates them on its first call and, on each later call with a different activity,
 * rebinds the interstitial and rewarded objects to it. Unit ids and the adaptive flag come from
 * the Builder, which passes itself to the private constructor.
 */
package com.ixtafen.ad.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.ixtafen.ad.base.AdManager
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.FolderItem
import java.lang.ref.WeakReference

/**
 * AppLovin MAX as the AdSdk platform. The SDK starts in init; the ad objects need an activity, so
 * they are made by the first activity handed to AdSdk.showSplash and bound to each later one.
 */
class MaxAdPlatform private constructor(private val ids: Builder) : AdManager() {
    /**
     * Weak, so a finished activity can be collected; null until canShowBanner first runs.
     */
    private var host: WeakReference<FragmentActivity>? = null

    override fun init(app: Application) {
        AppLovinSdk.getInstance(AppLovinSdkSettings(app), app).apply {
            mediationProvider = "max"
            initializeSdk { if (AdLog.instance != null) AdLog.info("MaxAdPlatform", "AppLovinSdk inited") }
        }
        // AdSdk.init adds its "skip ads" toggle to this group
        DebuggerRegistry.addItem("app_ad_platform", FolderItem("广告平台: AppLovin MAX"))
        ids.splashId?.let { adEventListener = AppLovinSplash(app, it) }
    }

    override fun measureBannerHeight(context: Context?): Int {
        // Without a context there is no density to convert with, so the height is 0.
        val ctx = context ?: return 0
        val activity = ctx as? Activity
        val size = if (ids.adaptiveBanner && activity != null) MaxAdFormat.BANNER.getAdaptiveSize(activity) else MaxAdFormat.BANNER.size
        // Converts dp to pixels: a 50 dp height at density 2.0 gives 100.
        return (size.height * ctx.resources.displayMetrics.density).toInt()
    }

    override fun canShowBanner(activity: FragmentActivity): Boolean {
        if (activity.isFinishing) return false
        // Identity check: the same activity again changes nothing, and the banner view made on
        // first binding is not rebound.
        if (host?.get() !== activity) {
            // host is null only before the first binding, so the ad objects are created once.
            if (host == null) {
                ids.interstitialId?.let { banner = AppLovinInterstitial(activity, it) }
                ids.videoId?.let { rewardHolder = AppLovinRewarded(activity, it) }
                ids.bannerId?.let { bannerView = AppLovinBanner(activity, it, this) }
            } else {
                banner?.attach(activity)
                rewardHolder?.withActivity(activity)
            }
            host = WeakReference(activity)
        }
        return true
    }

    class Builder : AdManager.Builder() {
        internal var videoId: String? = null
        internal var bannerId: String? = null
        internal var adaptiveBanner = false
        internal var interstitialId: String? = null
        internal var splashId: String? = null

        fun setVideoId(id: String): Builder = apply { videoId = id }

        fun setBannerId(id: String, adaptive: Boolean): Builder = apply {
            bannerId = id
            adaptiveBanner = adaptive
        }

        fun setInterstitialId(id: String): Builder = apply { interstitialId = id }

        fun setSplashId(id: String): Builder = apply { splashId = id }

        override fun build(): AdManager = MaxAdPlatform(this)
    }
}
