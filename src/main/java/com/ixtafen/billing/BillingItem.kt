/*
 * Describes one purchasable product: its flags and price are fixed at construction, and the Play
 * Billing product query is built from its sku and type. State filled in later, such as price
 * details, product details, purchase token, readiness and activation, is kept in mutable fields.
 */
package com.ixtafen.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

class BillingItem(
    val sku: String,
    val isInApp: Boolean,
    val isTrial: Boolean,
    val isGift: Boolean,
    val isNoAd: Boolean,
    val consume: Boolean,
    val price: Double) {

    /**
     * Shortcut for a consumable subscription: isInApp is false, so productType becomes SUBS,
     * with gift and no-ad flags off.
     */
    constructor(sku: String, price: Double, isTrial: Boolean) : this(sku, false, isTrial, false, false, true, price)

    val productType: String
    val product: QueryProductDetailsParams.Product

    var priceInfo: ProducePriceInfo? = null

    var isActivated = false
        set(value) {
            // Deactivating leaves ready unchanged, so an item that was activated once stays ready.
            if (value) {
                ready = true
            }
            field = value
        }
    var ready = false

    var purchaseToken: String? = null

    var productDetail: ProductDetails? = null

    var extraParams: HashMap<String, String>? = null

    var priceInfoMap: HashMap<String, ProducePriceInfo>? = null

    init {
        // isInApp true gives INAPP and false gives SUBS, and the query product is built once here
        // from the sku and this type.
        productType = if(isInApp) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build()
    }

    override fun equals(other: Any?): Boolean {
        // Either the same instance or a matching sku is enough; type, flags and price play no part
        // here.
        return super.equals(other) || (other is BillingItem && this.sku == other.sku)
    }

    override fun hashCode(): Int {
        var result = sku.hashCode()
        result = 31 * result + (if (isInApp) 1 else 0)
        result = 31 * result + (if (isTrial) 1 else 0)
        result = 31 * result + (if (isGift) 1 else 0)
        result = 31 * result + (if (isNoAd) 1 else 0)
        result = 31 * result + (if (consume) 1 else 0)
        result = 31 * result + price.hashCode()
        return result
    }

    override fun toString(): String {
        return "BillingItem(sku=$sku, isInApp=$isInApp, isTrial=$isTrial, isGift=$isGift, isNoAd=$isNoAd, consume=$consume, price=$price)"
    }


}
