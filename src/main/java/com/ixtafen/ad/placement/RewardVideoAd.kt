/*
 * Wraps one rewarded-video placement. hasReward and showReward ask AdSdk.isRewardReady and log the
 * outcome. showReward then plays the video and, through grantReward, logs the configured adjust
 * event when a reward is earned. Unlike InterstitialAd, neither method consults the no-ad-user
 * checker.
 */
package com.ixtafen.ad.placement

import android.content.Context
import com.ixtafen.ad.base.AdManager
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.ad.base.log.AdLog
import com.ixtafen.event.EwEventSDK

class RewardVideoAd(private val adId: String, private val adjustEvent: String?) {

    fun grantReward() {
        if (AdLog.instance != null) {
            AdLog.info("RewardVideo", "获得激励奖励", adId)
        }
        // Logged whenever grantReward runs, without checking AdManager.isEnabled.
        adjustEvent?.let { EwEventSDK.logAdjustEvent(it) }
    }

    fun hasReward(context: Context): Boolean {
        if (AdLog.instance != null) {
            AdLog.info("RewardVideo", "调用是否有激励", adId)
        }
        val result = AdSdk.isRewardReady()
        if (AdManager.isEnabled) {
            val status = when (result) {
                true -> "has_ad"
                false -> "no_ad"
                else -> "cd"
            }
            EwEventSDK.getEventPlatform().logEvent(context, "ad_btnshow", mapOf(
                "flags" to status, "ad_id" to adId, "ad_type" to "video"
            ))
        }
        return result == true
    }

    fun showReward(context: Context, callback: ((Boolean) -> Unit)?): Boolean {
        if (AdLog.instance != null) {
            AdLog.info("RewardVideo", "调用展示激励", adId)
        }
        val result = AdSdk.isRewardReady()
        val status = when (result) {
            true -> "has_ad"
            false -> "no_ad"
            else -> "cd"
        }

        if (result == true) {
            if (AdManager.isEnabled) {
                EwEventSDK.getEventPlatform().addDefaultEventParameters(context, "ad_id", adId)
            }
            // grantReward runs only on this path: after a true reward and before the caller's
            // callback. With a null callback, no reward is logged here.
            if (callback != null) {
                AdSdk.showRewardVideo { reward ->
                    if (reward) {
                        grantReward()
                    }
                    callback(reward)
                }
            } else {
                AdSdk.showRewardVideo()
            }
            // This ad_call event is sent even when AdManager.isEnabled is false, whereas the
            // not-ready branch below logs only when enabled.
            EwEventSDK.getEventPlatform().logEvent(context, "ad_call", mapOf(
                "flags" to status, "ad_id" to adId, "ad_type" to "video"
            ))
        } else if (AdManager.isEnabled) {
            EwEventSDK.getEventPlatform().logEvent(context, "ad_call", mapOf(
                "flags" to status, "ad_id" to adId, "ad_type" to "video"
            ))
        }
        return result == true
    }
}
