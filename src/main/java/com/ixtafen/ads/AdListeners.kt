package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener
import java.util.concurrent.CopyOnWriteArrayList

/** Fans every callback out to the registered listeners. */
internal class AdListenerRegistry : AdListener {
    private val listeners = CopyOnWriteArrayList<AdListener>()

    fun register(listener: AdListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun onAdLoaded(ad: Ad) = listeners.forEach { it.onAdLoaded(ad) }
    override fun onAdFailedToLoad(ad: Ad, e: Exception) = listeners.forEach { it.onAdFailedToLoad(ad, e) }
    override fun onAdShown(ad: Ad) = listeners.forEach { it.onAdShown(ad) }
    override fun onAdFailedToShow(ad: Ad, e: Exception) = listeners.forEach { it.onAdFailedToShow(ad, e) }
    override fun onAdClosed(ad: Ad) = listeners.forEach { it.onAdClosed(ad) }
    override fun onAdRewarded(ad: Ad) = listeners.forEach { it.onAdRewarded(ad) }
    override fun onAdClicked(ad: Ad) = listeners.forEach { it.onAdClicked(ad) }
    override fun onAdRevenue(ad: Ad) = listeners.forEach { it.onAdRevenue(ad) }
}

/** The innermost link of the listener chain: hands the events to the registry. */
internal class AdListenerDispatcher(registry: AdListenerRegistry) : WrapAdListener(registry)

/**
 * Adds up ad revenue under [key]; each time the sum reaches [threshold] it is sent to Firebase as
 * [event] and starts again from 0.
 */
internal class RevenueTrackingListener(
    adListener: AdListener,
    private val activity: Activity,
    private val analytics: FirebaseAnalytics,
    private val key: String,
    private val event: String,
    private val threshold: Float
) : WrapAdListener(adListener) {
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        val revenue = ad.revenue ?: return
        val prefs = activity.preferences()
        val total = prefs.getFloat(key, 0f) + revenue.value.toFloat()
        if (total >= threshold) {
            analytics.logEvent(event, MaxAdConverter.toBundle(
                "value" to total.toDouble(),
                "currency" to revenue.currencyCode))
            prefs.edit().putFloat(key, 0f).apply()
        } else {
            prefs.edit().putFloat(key, total).apply()
        }
    }
}

/** Sends each paid impression to Firebase as "ad_impression". */
internal class FirebaseAdRevenueListener(adListener: AdListener, private val analytics: FirebaseAnalytics) :
    WrapAdListener(adListener) {
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        val revenue = ad.revenue ?: return
        analytics.logEvent("ad_impression", MaxAdConverter.toBundle(
            "ad_platform" to "appLovin",
            "ad_source" to ad.networkName,
            "ad_format" to ad.type.name,
            "ad_unit_name" to ad.adUnitId,
            "value" to revenue.value,
            "currency" to revenue.currencyCode))
    }
}

/** Shows the hot interstitial when the app comes back to the foreground, and loads one when it leaves. */
internal class HotSplashLifecycleObserver : DefaultLifecycleObserver {
    private var wentToBackground = false

    override fun onStart(owner: LifecycleOwner) {
        if (wentToBackground) AdsManager.showHotInterstitial()
    }

    override fun onStop(owner: LifecycleOwner) {
        wentToBackground = true
        AdsManager.loadHotInterstitial()
    }
}
