/*
 * Click handler for the VIP debug switch; shows an alert describing its effect and limits.
 */
package com.ixtafen.billing

import android.view.View
import androidx.appcompat.app.AlertDialog

object VipTipDialog : (View) -> Unit {

	override fun invoke(it: View) {
		AlertDialog.Builder(it.context)
			.setMessage("使用户处于vip内购/非vip内购状态，不可用于测内购流程").show()
	}
}
