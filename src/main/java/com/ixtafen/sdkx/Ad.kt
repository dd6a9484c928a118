package com.ixtafen.sdkx

/**
 * 广告实例。
 */
data class Ad(
    val type: AdType,
    val networkName: String,
    val adUnitId: String,
    val revenue: AdRevenue? = null,
    /**
     * 原始对象
     * */
    val rawInfo: Any? = null
)
