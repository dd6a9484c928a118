/*
 * Fixed string names for per-ad-type counters and per-ad-type on/off switches, plus a time-limit
 * entry for interstitials; nothing here reads or writes them.
 */
package com.ixtafen.ad.base

object AdConfigKeys {

    val bannerCountKey: String = "banner_count"
    val interstitialCountKey: String = "interstitial_count"
    val splashCountKey: String = "splash_count"
    val nativeCountKey: String = "native_count"
    val videoCountKey: String = "video_count"

    val bannerSwitchKey: String = "ew_banner_switch"
    val interstitialSwitchKey: String = "ew_interstitial_switch"
    val videoSwitchKey: String = "ew_video_switch"
    val splashSwitchKey: String = "ew_splash_switch"
    val nativeSwitchKey: String = "ew_native_switch"
    val interstitialTimeLimitedKey: String = "ew_interstitial_time_limited"

    /**
     * Declared nullable and left null, so any reader must handle a missing key.
     */
    val extraKey: String? = null
}
