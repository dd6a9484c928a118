/*
 * Defines three fixed billing items, weekly, monthly and yearly, each with an id and a price, and
 * exposes them together as one array.
 */
package com.learn.draw.sub.export

import com.ixtafen.billing.BillingItem

object SubscriptionPlans {
    val weeklyPlan: BillingItem = BillingItem("weekly",5.99,true)
    val monthlyPlan: BillingItem = BillingItem("monthly",8.99,false)
    val yearlyPlan: BillingItem= BillingItem("yearly",59.99,false)
    @JvmStatic
    val plans = arrayOf(weeklyPlan, monthlyPlan, yearlyPlan)
}
