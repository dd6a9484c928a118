/*
 * Click handler for the master override switch; shows an alert describing what the switch does.
 */
package com.ixtafen.billing

import android.view.View
import androidx.appcompat.app.AlertDialog

object ForceSwitchTipDialog : (View) -> Unit {

	override fun invoke(it: View) {
		AlertDialog.Builder(it.context).setMessage("无视实际内购状态，避免内购干扰。比如，测广告").show()
	}
}
