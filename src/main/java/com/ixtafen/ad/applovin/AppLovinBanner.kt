/*
 * Wraps a MAX banner view for the BannerAd base: createBannerView replaces any earlier view with a
 * new one, adds it to the container and starts its first load, and removeBannerView destroys it.
 * The view's load, click and revenue callbacks go to the base class's report methods, while the
 * display, hide and display-failure callbacks have empty bodies.
 */
package com.ixtafen.ad.applovin

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.ixtafen.ad.base.AdManager
import com.ixtafen.ad.base.BannerAd
import com.ixtafen.ad.base.log.AdLog

/**
 * A Max banner view put into the container passed to showBanner, at the given gravity and the
 * platform's banner height; hiding removes it from wherever it is.
 */
internal class AppLovinBanner(activity: Activity, private val unitId: String, private val platform: AdManager) :
    BannerAd(activity), MaxAdListener, MaxAdRevenueListener {
    /**
     * Null before the first createBannerView and after removeBannerView; load() does nothing then.
     */
    private var adView: MaxAdView? = null

    override fun load() {
        adView?.loadAd()
    }

    override fun createBannerView(container: ViewGroup?, position: Int) {
        if (container == null) return
        // Drops the previous view first, so this class holds a single live banner at a time.
        removeBannerView(container)
        val view = MaxAdView(unitId, container.context)
        view.setListener(this)
        view.setRevenueListener(this)
        adView = view
        // Full width, height in pixels from the platform, and position used as the FrameLayout
        // gravity.
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            platform.measureBannerHeight(container.context), position))
        view.loadAd()
    }

    override fun removeBannerView(v: ViewGroup?) {
        adView?.let {
            // Destroyed before being detached; the view is taken from its own parent, not from the
            // argument.
            it.destroy()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        adView = null
    }

    override fun onAdLoaded(ad: MaxAd?) {
        if (AdLog.instance != null) AdLog.info("MaxBanner", "广告加载成功", ad?.networkName)
        reportLoaded(ad?.networkName)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        if (AdLog.instance != null) AdLog.error("MaxBanner", "广告加载失败", adUnitId, error?.message)
        reportError(adUnitId)
    }

    override fun onAdClicked(ad: MaxAd?) {
        reportClick(ad?.networkName)
    }

    override fun onAdDisplayed(ad: MaxAd?) {}

    override fun onAdHidden(ad: MaxAd?) {}

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {}

    override fun onAdRevenuePaid(ad: MaxAd?) {
        // Missing values fall back to "unknown" and 0.0, and the currency is always reported as
        // USD.
        reportRevenue(ad?.networkName ?: "unknown", ad?.revenue ?: 0.0, "USD", ad?.adUnitId ?: "unknown", ad)
    }
}
