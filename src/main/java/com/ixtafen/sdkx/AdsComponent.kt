/*
 * Ad display operations whose defaults do nothing, report no ad and a zero banner height, so
 * implementers override only what they support.
 */
package com.ixtafen.sdkx

import android.app.Activity

interface AdsComponent {

    fun setAdListener(adListener: AdListener) {
    }

    fun showAd(type: AdType, callback: ((AdResult) -> Unit)? = null) {
    }

    fun showNative(params: NativeAdParams) {
    }

    /**
     * By default ignores gravity and forwards to showAd with BANNER.
     */
    fun showBanner(gravity: Int) {
        showAd(AdType.BANNER)
    }

    val bannerHeight: Int
        get() = 0

    fun hideBanner() {
    }

    fun hideNative() {
    }

    fun showDebugger(activity: Activity) {
    }

    fun hasAd(type: AdType): Boolean = false

}
