package com.ixtafen.ad.base.listener

import com.ixtafen.ad.base.AdType

/** 奖励广告监听 */
fun interface RewardListener {
    /** @param result true 表示奖励完整 */
    fun onReward(type: AdType, result: Boolean)
}
