package com.ixtafen.sdkx

/** 广告展示结果：REWARD 完整观看并获得奖励，COMPLETE 已关闭，FAIL 未能展示。 */
enum class AdResult {
    REWARD, COMPLETE, FAIL
}
