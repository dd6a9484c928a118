/*
 * Receives billing events for items; validity checks, item loading and errors must be implemented,
 * while the other callbacks default to no-ops.
 */
package com.ixtafen.billing

interface BillingCallback {

    fun isValid(item: BillingItem): Boolean

    fun onItemLoaded(item: BillingItem)

    fun onError(code: Int)

    fun onPurchaseSuccess(sku: BillingItem){

    }

    fun onPurchaseRestored(sku: BillingItem){

    }

    fun onItemConsumed(sku: BillingItem){

    }

    fun onDisconnected(){

    }

    fun onSubscribeStateChanged(){

    }

}
