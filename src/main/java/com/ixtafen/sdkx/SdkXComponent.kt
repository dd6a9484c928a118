/*
 * Lists the calls the SDKX layer offers, each with a default that does nothing or returns an
 * empty, false or fixed value.
 */
package com.ixtafen.sdkx

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/** SDKX 核心组件；默认实现什么也不做，注入后由实现类提供。 */
interface SdkXComponent {

    /**
     * By default reports the first requested step as succeeded, or SHOW_POLICY when the list is
     * null or empty.
     */
    fun launchFlow(activity: AppCompatActivity, actions: List<LaunchAction>?, callback: (LaunchAction, Boolean) -> Unit) {
        callback(actions?.firstOrNull() ?: LaunchAction.SHOW_POLICY, true)
    }

    fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {
    }

    fun getChannel(): String = ""

    fun checkNetworkAvailable(activity: Activity): Boolean = false

    fun getOnlineParam(key: String): String = ""

    fun showAdCard(eventParams: Map<String, Any>) {
    }

    fun hasAdCard(): Boolean = false

    fun showFeedback() {
    }

    fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any?>?) {
    }

    fun verifyPurchase(purchase: Purchase) {
    }

    fun showPrivatePolicy(activity: Activity) {
    }

    fun showTerms(activity: Activity) {
    }
}
