package com.ixtafen.ads

import android.content.Context
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdType

/** Conversions between MAX objects and SDKX ones. */
internal object MaxAdConverter {
    private val unitKeys = listOf(
        "sdkX_videoId" to AdType.VIDEO,
        "sdkX_interstitialId" to AdType.INTERSTITIAL,
        "sdkX_hotInterstitialId" to AdType.INTERSTITIAL,
        "sdkX_bannerId" to AdType.BANNER,
        "sdkX_admob_splashId" to AdType.SPLASH
    )

    /** The type is the one whose manifest ad unit id the ad carries; the raw MaxAd goes along. */
    fun toAd(maxAd: MaxAd): Ad {
        val type = unitKeys.firstOrNull { it.first.configValue == maxAd.adUnitId }?.second ?: AdType.NATIVE
        return Ad(type, maxAd.networkName ?: "unknown", maxAd.adUnitId ?: "", rawInfo = maxAd)
    }

    /** Multiplier of the retry backoff: errors with a negative code (raised on this side) wait twice as long. */
    fun retryDelayFactor(error: MaxError): Long = if (error.code < 0) 2L else 1L

    /** The manifest's MAX ad unit ids, for the SDK to prepare at init; null when none is set. */
    fun getInitAdUnitIds(context: Context): List<String>? {
        val reader = MetaDataReader(context)
        return unitKeys.filter { it.second != AdType.SPLASH }
            .mapNotNull { reader.read(it.first)?.takeIf { id -> id.hasValue() } }
            .takeIf { it.isNotEmpty() }
    }

    fun toBundle(vararg pairs: Pair<String, Any?>): Bundle = Bundle().apply {
        for ((key, value) in pairs) {
            when (value) {
                null -> putString(key, null)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}
