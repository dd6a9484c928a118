/*
 * Holds one product's price, currency and micros amount, with its type.
 */
package com.ixtafen.billing

data class ProducePriceInfo(
    val skuType: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
)
