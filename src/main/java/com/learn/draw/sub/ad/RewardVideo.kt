package com.learn.draw.sub.ad

import com.ixtafen.ad.placement.RewardVideoAd
import com.learn.draw.sub.App

/**
 * Reward placements keyed by the location string. Both the availability check and the display go
 * through App.instances.
 */
enum class RewardVideo(private val proxy: RewardVideoAd) {
    UNLOCK_STICKER("解锁贴纸"),
    UNLOCK_PIC("解锁图片"),
    ;

    constructor(location: String) : this(RewardVideoAd(location, null))

    fun hasAd(): Boolean {
        return proxy.hasReward(App.instances)
    }
    fun showAd(listener: ((Boolean) -> Unit)? = null): Boolean {
        return proxy.showReward(App.instances, listener)
    }
}
