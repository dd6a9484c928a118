/*
 * Pairs an ad revenue amount with its currency code string.
 */
package com.ixtafen.sdkx

data class AdRevenue(
    val value: Double,
    val currencyCode: String
)
