/*
 * Base class for a banner ad. Subclasses implement load, createBannerView and removeBannerView,
 * and call the report methods from provider callbacks. showBanner and hideBanner toggle
 * bannerLoading, which decides whether a later reportLoaded also counts as a shown ad. Failures
 * schedule a reload on the main thread with growing delays, and a successful load resets the retry
 * count. Analytics events go out only while AdManager.isEnabled is set, but listener callbacks
 * fire regardless.
 */
package com.ixtafen.ad.base

import android.app.Activity
import android.view.ViewGroup
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.util.MainHandler
import java.util.concurrent.TimeUnit

abstract class BannerAd(protected val activity: Activity) {

    private var bannerLoading = false
    /**
     * Counts consecutive failures: reportError raises it before computing the delay, and
     * reportLoaded sets it back to 0.
     */
    private var retryCount = 0

    /**
     * The request event is guarded by AdSdk.adState.tryAddFlag with flag 1L, and reportLoaded
     * guards the fill event the same way with 2L. Both blocks return true.
     */
    init {
        // startTime is a companion value fixed when the class loads, so every instance measures
        // from the same moment. An offset of 2500 ms from AdSdk.startTime is logged as 2, because
        // integer division truncates.
        AdSdk.adState.tryAddFlag(1L) {
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform()
                    .logEvent(activity, "ad_counting", mapOf(
                        "target_key" to "ad_request",
                        "ad_type" to AdType.BANNER.value,
                        "amount" to ((startTime - AdSdk.startTime) / 1000).toInt()
                    ))
            }
            true
        }
    }

    abstract fun load()

    protected abstract fun createBannerView(container: ViewGroup?, position: Int)

    protected abstract fun removeBannerView(v: ViewGroup?)

    protected fun onAdClosed(provider: String?) {
    }

    protected fun reportError(provider: String?) {
        retryCount++
        // Exponential backoff before reloading, capped at 2 << 6 seconds
        val delayTime = TimeUnit.SECONDS.toMillis(2L shl retryCount.coerceAtMost(6))
        MainHandler.postOnMainDelayed({ load() }, delayTime)

        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_error", mapOf(
                "ad_type" to AdType.BANNER.value, "ad_provider" to (provider ?: "unknown")
            ))
        }
    }

    protected fun reportLoaded(provider: String?) {
        AdSdk.adState.tryAddFlag(2L) {
            // Fill time counts whole seconds since the companion startTime, so it covers
            // everything since the class loaded, not just this request.
            val fillCostTime = ((System.currentTimeMillis() - startTime) / 1000).toInt()
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(activity, "ad_counting",
                    mapOf(
                        "target_key" to "ad_fill",
                        "ad_type" to AdType.BANNER.value,
                        "amount" to fillCostTime
                    ))
            }
            true
        }
        AdManager.adListener?.onLoaded(provider, AdType.BANNER)
        // bannerLoading is true only between showBanner and hideBanner. A load that finishes while
        // the banner is hidden still fires onLoaded, but it neither bumps bannerCount nor reports
        // a show.
        if (bannerLoading) {
            AdSdk.bannerCount.let { it.set(it.get() + 1) }
            AdManager.adListener?.onShown(provider, AdType.BANNER)
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(activity, "ad_show", mapOf(
                    "ad_type" to AdType.BANNER.value, "ad_provider" to (provider ?: "unknown")
                ))
            }
        }
        retryCount = 0
    }

    protected fun reportClick(provider: String?) {
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_click", mapOf(
                "ad_type" to AdType.BANNER.value, "ad_provider" to (provider ?: "unknown")
            ))
        }
        AdManager.adListener?.onClicked(provider, AdType.BANNER)
    }

    protected fun reportRevenue(adProvider: String, revenue: Double, adCurrency: String, adUnit: String, extra: Any?) {
        // The listener receives revenue before the isEnabled-gated event is logged, and
        // independently of it.
        AdManager.adListener?.onRevenue(AdType.BANNER, adProvider, revenue, adCurrency, adUnit, extra)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(activity, "ad_revenue", mapOf(
                "ad_type" to AdType.BANNER.value, "ad_provider" to adProvider,
                "revenue" to revenue, "ad_currency" to adCurrency
            ))
        }
    }

    fun hideBanner(container: ViewGroup? = null) {
        // Clearing the flag first means any load that completes after hiding is not counted as
        // shown.
        bannerLoading = false
        removeBannerView(container)
    }

    fun showBanner(container: ViewGroup?, position: Int) {
        if (AdManager.noAdUser()) {
            if (AdLog.instance != null) {
                AdLog.info("Banner", "请求展示banner", "无广告用户，不展示")
            }
            return
        }

        // The online switch is read with true as its fallback value. The no-ad-user check runs
        // before it, and an early return from either leaves bannerLoading unchanged.
        if (!EwConfigSDK.getBooleanParam(AdConfigKeys.bannerSwitchKey, true)) {
            if (AdLog.instance != null) {
                AdLog.info("Banner", "请求展示banner", "在线参数关闭Banner")
            }
            return
        }

        if (AdLog.instance != null) {
            AdLog.info("Banner", "请求展示banner", "加载展示中...")
        }
        bannerLoading = true
        createBannerView(container, position)
    }

    companion object {
        val startTime = System.currentTimeMillis()
    }
}
