/*
 * Interstitial placements, each built from a location string into an InterstitialAd proxy.
 * Availability checks use App.instances, while showing needs the caller's FragmentActivity and may
 * report the result through an optional Boolean callback.
 */
package com.learn.draw.sub.ad

import androidx.fragment.app.FragmentActivity
import com.ixtafen.ad.placement.InterstitialAd
import com.learn.draw.sub.App

enum class Interstitial(private val proxy: InterstitialAd) {
    PAGE_SWITCH("PageSwitch"),

    ;

    constructor(location: String) : this(InterstitialAd(location, null))

    fun hasAd(): Boolean {
        return proxy.hasAd(App.instances)
    }
    fun hasAd(checkTime: Boolean): Boolean {
        return proxy.hasAd(App.instances, checkTime)
    }
    fun showAd(activity: FragmentActivity, checkTime: Boolean, listener: ((Boolean) -> Unit)? = null): Boolean {
        return proxy.showAd(activity, checkTime, callback = listener)
    }
}
