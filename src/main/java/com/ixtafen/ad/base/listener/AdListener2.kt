/*
 * Contract for ad lifecycle callbacks keyed by provider name and AdType; VideoAdBase calls all six
 * methods through AdManager.adListener. Only onRevenue requires a non-null provider and adds
 * amount, currency, location and extra data.
 */
package com.ixtafen.ad.base.listener

import com.ixtafen.ad.base.AdType

interface AdListener2 {
    /** 广告关闭 */
    fun onClosed(providerName: String?, type: AdType)

    /** 广告展示 */
    fun onShown(providerName: String?, type: AdType)

    /** 广告被点击 */
    fun onClicked(providerName: String?, type: AdType)

    /** 广告奖励达成 */
    fun onRewarded(providerName: String?, type: AdType)

    /** 广告加载成功 */
    fun onLoaded(providerName: String?, type: AdType)

    /** 广告收益上报 */
    fun onRevenue(
        type: AdType,
        adProvider: String,
        d: Double,
        mCurrency: String,
        mLocation: String,
        extra: Any?,
    )

}
