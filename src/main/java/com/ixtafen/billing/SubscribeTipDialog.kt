/*
 * Click handler for the subscription debug switch; shows an alert describing its effect and
 * limits.
 */
package com.ixtafen.billing

import android.view.View
import androidx.appcompat.app.AlertDialog

object SubscribeTipDialog : (View) -> Unit {

	override fun invoke(it: View) {
		AlertDialog.Builder(it.context).setMessage("使用户处于订阅/非订阅状态，不可用于测订阅流程").show()
	}
}
