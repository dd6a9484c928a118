/*
 * Purchase details handed to SdkXComponent.verifyPurchase; Type tells a one-time item from a
 * subscription.
 */
package com.ixtafen.sdkx

/** 待校验的购买记录。 */
data class Purchase(
    val type: Type,
    val skuId: String,
    val price: String,
    val priceMicros: Long,
    val currencyCode: String,
    val orderId: String,
    val purchaseToken: String,
    val purchaseTime: Long
) {
    enum class Type { INAPP, SUBS }
}
