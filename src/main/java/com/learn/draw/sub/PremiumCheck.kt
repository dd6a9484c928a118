/*
 * Reports true when BillingManager shows a subscription or VIP, or AppSettings.adsEnabled holds.
 */
package com.learn.draw.sub

import com.ixtafen.billing.BillingManager

object PremiumCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return BillingManager.isSubscribedEnabled() || BillingManager.isVipEnabled() || AppSettings.adsEnabled
    }
}
