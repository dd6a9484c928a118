package com.ixtafen.sdkx

/**
 * 广告回调的抽象接口。
 */
interface AdListener {

    // 广告加载成功。
    fun onAdLoaded(ad: Ad) {}

    // 广告加载失败。
    fun onAdFailedToLoad(ad: Ad, e: Exception) {}

    // 广告展示成功。
    fun onAdShown(ad: Ad)

    // 广告展示失败。
    fun onAdFailedToShow(ad: Ad, e: Exception) {}

    // 广告被关闭。
    fun onAdClosed(ad: Ad)

    // 完成广告任务。
    fun onAdRewarded(ad: Ad)

    // 广告被点击。
    fun onAdClicked(ad: Ad)

    // 广告收益回调。
    fun onAdRevenue(ad: Ad) {}

}
