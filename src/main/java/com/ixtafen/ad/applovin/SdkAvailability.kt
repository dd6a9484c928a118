/*
 * Reports whether the AlxAd and StartApp SDK classes can be loaded; runCatching turns any loading
 * error into false.
 */
package com.ixtafen.ad.applovin

import com.alxad.api.AlxAdSDK
import com.startapp.sdk.adsbase.StartAppSDK

object SdkAvailability {
    fun isAlxAdAvailable() = runCatching { AlxAdSDK::class.java.name.isNotEmpty() }.getOrDefault(false)
    fun isStartAppAvailable() = runCatching { StartAppSDK::class.java.name.isNotEmpty() }.getOrDefault(false)
}
