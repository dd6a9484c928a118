/*
 * Owns one MAX banner view for the SDKX stack and forwards its callbacks to the ad listener as
 * converted ads. loadAd starts a load, either directly or through amazonLoader, and failed loads
 * retry after a growing delay from BaseAdLoader. showAt adds the view to the activity's content
 * frame and hide takes it off again.
 */
package com.ixtafen.ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue

/**
 * A MAX banner laid over the activity's content at the asked gravity; with an Amazon slot each
 * load asks Amazon for a bid first.
 */
internal class BannerAdLoader(
    activity: Activity,
    adUnitId: String,
    amazonBannerId: String?,
    isAmazonTablet: Boolean,
    listener: AdListener
) : BaseAdLoader(activity, adUnitId, listener), MaxAdListener {
    private val adView = MaxAdView(adUnitId, activity)
    private val amazonLoader = amazonBannerId?.let { AmazonBannerLoader(it, isAmazonTablet) }
    /**
     * Set on the first successful load and kept true after it.
     */
    private var loaded = false
    private var retryCount = initialRetryCount()

    init {
        adView.setListener(this)
        adView.setRevenueListener { maxAd ->
            adListener.onAdRevenue(MaxAdConverter.toAd(maxAd).copy(revenue = AdRevenue(maxAd.revenue, "USD")))
        }
    }

    fun loadAd() {
        // When there is no slot id amazonLoader is null and the Elvis falls through to a direct
        // load.
        amazonLoader?.loadBanner(adView) ?: adView.loadAd()
    }

    fun isAdReady(): Boolean = loaded

    fun showAt(gravity: Int) {
        // Detach first: adding a view that still has a parent throws IllegalStateException.
        hide()
        val content = host.findViewById<ViewGroup>(android.R.id.content) ?: return
        content.addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdsManager.bannerHeight, gravity))
    }

    fun hide() {
        (adView.parent as? ViewGroup)?.removeView(adView)
    }

    override fun show(callback: ((AdResult) -> Unit)?) {
        showAt(android.view.Gravity.BOTTOM)
        // Reports at once: COMPLETE if any load has succeeded, FAIL otherwise; the view is added
        // either way.
        callback?.invoke(if (loaded) AdResult.COMPLETE else AdResult.FAIL)
    }

    override fun onAdLoaded(ad: MaxAd) {
        loaded = true
        // Reset so the next failure starts again at the shortest delay.
        retryCount = initialRetryCount()
        adListener.onAdLoaded(MaxAdConverter.toAd(ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Each failure waits longer: retry counts 0, 1, 2 give 1, 2, 4 s times the error's factor,
        // capped at 64 s times it from the seventh failure on.
        mainHandler().postDelayed({ loadAd() }, retryDelayMillis(retryCount++) * MaxAdConverter.retryDelayFactor(error))
    }

    override fun onAdDisplayed(ad: MaxAd) = adListener.onAdShown(MaxAdConverter.toAd(ad))

    override fun onAdClicked(ad: MaxAd) = adListener.onAdClicked(MaxAdConverter.toAd(ad))

    override fun onAdHidden(ad: MaxAd) = adListener.onAdClosed(MaxAdConverter.toAd(ad))

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) =
        adListener.onAdFailedToShow(MaxAdConverter.toAd(ad), Exception("errCode:${error.code} msg:${error.message}"))
}
