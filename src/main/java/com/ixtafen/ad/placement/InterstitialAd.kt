/*
 * Wraps one interstitial placement identified by adId. hasAd and showAd skip no-ad users unless
 * told otherwise, delegate to AdSdk and, when AdManager.isEnabled, log the outcome as has_ad,
 * no_ad or cd. Both return true only when AdSdk's result is exactly true.
 */
package com.ixtafen.ad.placement

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.ixtafen.ad.base.AdManager
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.event.EwEventSDK

class InterstitialAd(private val adId: String, private val adjustEvent: String?) {

    /**
     * A null result from AdSdk.isInterstitialReady is logged as "cd" and reported as no ad, the same
     * as false.
     */
    fun hasAd(context: Context, sync: Boolean = false, tag: String? = null, ignoreNoAdUser: Boolean = false): Boolean {
        if (AdLog.instance != null) {
            AdLog.info("Interstitial", "调用是否有插屏", adId)
        }
        // ignoreNoAdUser lets a caller bypass the no-ad check; otherwise AdSdk is never queried
        // for a no-ad user.
        if (!ignoreNoAdUser && AdManager.noAdUser()) {
            if (AdLog.instance != null) {
                AdLog.info("Interstitial", "无广告用户，返回无")
            }
            return false
        }
        val result = AdSdk.isInterstitialReady(sync, tag)
        if (AdManager.isEnabled) {
            val status = when (result) {
                true -> "has_ad"
                false -> "no_ad"
                else -> "cd"
            }
            EwEventSDK.getEventPlatform().logEvent(context, "ad_btnshow", mapOf(
                "flags" to status, "ad_id" to adId, "ad_type" to "interstitial"
            ))
        }
        return result == true
    }

    fun showAd(context: Context, sync: Boolean = false, tag: String? = null, ignoreNoAdUser: Boolean = false, callback: ((Boolean) -> Unit)? = null): Boolean {
        if (AdLog.instance != null) {
            AdLog.info("Interstitial", "调用请求展示插屏", adId)
        }
        if (!ignoreNoAdUser && AdManager.noAdUser()) {
            if (AdLog.instance != null) {
                AdLog.info("Interstitial", "无广告用户，不展示")
            }
            return false
        }
        if (AdManager.isEnabled) {
            // ad_id is attached as a default parameter before showing, so events raised during the
            // show carry it. It is removed again if nothing was shown.
            EwEventSDK.getEventPlatform().addDefaultEventParameters(context, "ad_id", adId)
        }
        // A context that is not a FragmentActivity is passed as null, while sync, tag and callback
        // go through unchanged.
        val result = AdSdk.showInterstitial(context as? FragmentActivity, sync, tag, callback)
        if (AdManager.isEnabled) {
            val status = when (result) {
                true -> "has_ad"
                false -> "no_ad"
                else -> "cd"
            }
            EwEventSDK.getEventPlatform().logEvent(context, "ad_call", mapOf(
                "flags" to status, "ad_id" to adId, "ad_type" to "interstitial"
            ))
            if (result != true) {
                EwEventSDK.getEventPlatform().removeDefaultEventParameters(context, "ad_id")
            } else {
                // The adjust event fires only for a shown ad, and only when events are enabled.
                adjustEvent?.let { EwEventSDK.logAdjustEvent(it) }
            }
        }
        return result == true
    }
}
