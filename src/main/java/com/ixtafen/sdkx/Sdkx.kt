package com.ixtafen.sdkx

/**
 * Get SDKX core component<br>
 *
 * 获取 SDKX 核心组件
 */
val SdkX: SdkXComponent by lazy { sdkXComponent ?: object : SdkXComponent {} }

/**
 * Get SDKX advertisement component<br>
 *
 * 获取 SDKX 广告组件
 */
val Ads: AdsComponent by lazy { adsComponent ?: object : AdsComponent {} }

// Used internally to distribute injection request
// 用于内部分发注入请求
internal var adsComponent: AdsComponent? = null
internal var sdkXComponent: SdkXComponent? = null
/**
 * Inject before the first read of SdkX or Ads. Each lazy value is fixed on first access, and later
 * injections do not change it.
 */
@InternalApi
fun injectAdsComponent(adsComponent: AdsComponent) { com.ixtafen.sdkx.adsComponent = adsComponent }
@InternalApi
fun injectSdkXComponent(sdkXComponent: SdkXComponent) { com.ixtafen.sdkx.sdkXComponent = sdkXComponent }
