/*
 * Notified with the BillingItem whose state has just changed.
 */
package com.ixtafen.billing

interface ItemListener {

    fun onItemChanged(item: BillingItem)

}
