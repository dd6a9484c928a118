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

/** 原始对象，按调用方给出的类型取出。 */
@Suppress("UNCHECKED_CAST")
fun <T> Ad.getRawInfo(): T = rawInfo as T
