/*
 * A base class for splash ad loaders. Subclasses implement loadAd and report outcomes through the
 * callbacks here. Each callback notifies AdManager.adListener where it exists, and logs an
 * analytics event tagged with the splash type only while AdManager.isEnabled. Both success and
 * failure start another loadAd. scheduleRetry adds a growing delay between loads, and onAdFilled
 * resets that delay.
 */
package com.ixtafen.ad.base

import android.content.Context
import com.ixtafen.event.EwEventSDK
import com.ixtafen.util.MainHandler
import java.util.concurrent.TimeUnit

abstract class SplashAdController(protected val context: Context) {

    /**
     * Construction time, used later as the baseline for fill latency in onAdFilled.
     */
    private val startTime = System.currentTimeMillis()
    private var retryCount = 0

    init {
        // The request-latency event goes through flag bit 0x100 of the shared adState, and the
        // fill event uses 0x200; this block returns true.
        AdSdk.adState.tryAddFlag(0x100L) {
            if (AdManager.isEnabled) {
                // Integer division truncates, so a controller created 4500 ms after AdSdk.init
                // reports 4.
                val time = ((startTime - AdSdk.startTime) / 1000).toInt()
                EwEventSDK.getEventPlatform().logEvent(
                    context, "ad_counting", mapOf(
                        "target_key" to "ad_request",
                        "ad_type" to AdType.SPLASH.value,
                        "amount" to time,
                    )
                )
            }
            true
        }

    }

    abstract fun loadAd()

    /**
     * The listener is notified even when analytics is disabled, and a null provider is logged as
     * "unknown".
     */
    fun recordClick(from: String?) {
        AdManager.adListener?.onClicked(from, AdType.SPLASH)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                context, "ad_click", mapOf(
                    "ad_type" to AdType.SPLASH.value,
                    "ad_provider" to (from ?: "unknown"),
                )
            )
        }
    }
    private var resultCallback: ((Boolean) -> Unit)? = null

    fun onAdSuccess(from: String?) {
        resultCallback?.invoke(true)
        resultCallback = null
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                context, "ad_ok", mapOf(
                    "ad_type" to AdType.SPLASH.value,
                    "ad_provider" to (from ?: "unknown"),
                )
            )
            // Drops the "ad_id" default event parameter after the success event has been logged.
            EwEventSDK.getEventPlatform().removeDefaultEventParameters(context, "ad_id")
        }
        // Starts the next load immediately after a success.
        loadAd()
    }

    protected fun scheduleRetry() {
        retryCount++
        // 指数退避重试，最长 128 秒
        val time = TimeUnit.SECONDS.toMillis((2L shl retryCount.coerceAtMost(6)))
        // Runs on the main thread; repeated calls each post another load, and nothing here cancels
        // earlier posts.
        MainHandler.postOnMainDelayed({ loadAd() }, time)
    }

    fun onAdFilled() {
        AdSdk.adState.tryAddFlag(0x200L) {
            // Measured from this controller's construction, not from AdSdk.init; a fill 2300 ms
            // later logs 2.
            val time = ((System.currentTimeMillis() - startTime) / 1000).toInt()
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().logEvent(
                    context, "ad_counting", mapOf(
                        "target_key" to "ad_fill",
                        "ad_type" to AdType.SPLASH.value,
                        "amount" to time,
                    )
                )
            }
            true
        }
        AdManager.adListener?.onLoaded(null, AdType.SPLASH)
        // After a fill, the next retry delay starts again at 4 s.
        retryCount = 0
    }

    /**
     * adUnit and userData go only to the listener; the analytics event records provider, revenue
     * and currency.
     */
    fun onAdRevenue(adProvider: String, revenue: Double, adCurrency: String, adUnit: String, userData: Any?) {
        AdManager.adListener?.onRevenue(AdType.SPLASH, adProvider, revenue, adCurrency, adUnit, userData)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                context, "ad_revenue", mapOf(
                    "ad_type" to AdType.SPLASH.value,
                    "ad_provider" to adProvider,
                    "revenue" to revenue,
                    "ad_currency" to adCurrency,
                )
            )
        }
    }

    fun onAdShown(from: String?) {
        AdManager.adListener?.onShown(from, AdType.SPLASH)
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                context, "ad_show", mapOf(
                    "ad_type" to AdType.SPLASH.value,
                    "ad_provider" to (from ?: "unknown"),
                )
            )
        }
    }

    fun onAdFailed(from: String?) {
        // On failure this calls loadAd immediately instead of scheduleRetry, so a failure adds no
        // backoff delay.
        loadAd()
        if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(
                context, "ad_error", mapOf(
                    "ad_type" to AdType.SPLASH.value,
                    "ad_provider" to (from ?: "unknown"),
                )
            )
        }
        resultCallback?.invoke(false)
        resultCallback = null
    }

    companion object

}
