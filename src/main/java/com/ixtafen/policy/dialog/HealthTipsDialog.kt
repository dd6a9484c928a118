/*
 * Shows a notice dialog whose two buttons both confirm and then close it. Touching outside does
 * not close it, and every key event is consumed. The builder saves its callback in extras slot 2
 * and restores it from there. It logs a "popup_window" event when showing fails. The companion
 * exposes an enabled flag taken from the theme.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.HealthTipsCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes

class HealthTipsDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dismissCallback: DialogDismissListener? = null
    private var callback: HealthTipsCallback? = null

    init {
        setContentView(R.layout.ew_policy_dialog_health_tips)
        findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { p0, p1, p2 -> consumeKey(p0,p1,p2) }
    }

    // Swallows every key event, so the back key cannot close the dialog.
    private fun consumeKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = true

    override fun onClick(p0: View?) {
        callback?.onConfirm()
        dismissCallback?.onDismiss() ?: dismiss()
    }

    class HealthTipsBuilder(context: Context) : BaseDialogBuilder(context, DialogThemes.healthTips()) {
        private var callback: HealthTipsCallback? = null

        fun setCallback(l: HealthTipsCallback): HealthTipsBuilder {
            callback = l
            return this
        }

        /**
         * A slot 2 value that is not a HealthTipsCallback is ignored, and the current callback is
         * kept.
         */
        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? HealthTipsCallback)?.let{ setCallback(it) }
            return super.restoreState(bundle)
        }

        override fun saveState(): Bundle {
            getState().getExtras()[2] = callback
            return super.saveState()
        }

        /**
         * The event is logged only when success is false, with popup_id "non_gametime". The base
         * handler runs in both cases.
         */
        override fun onDialogShown(success: Boolean, dialog: Dialog) {
            if (!success) {
                EwEventSDK.getEventPlatform().logEvent(getContext(), "popup_window", mapOf("popup_id" to "non_gametime"))
            }
            super.onDialogShown(success,dialog)
        }

        override fun createDialog(bundle: Bundle): Dialog = HealthTipsDialog(getContext()).also {
            it.dismissCallback = getDismissListener()
            it.callback = callback
        }
    }

    companion object {
        /**
         * The value is read from the theme once, when the companion is first initialised. Later
         * changes to the theme do not show up in isEnabled.
         */
        private var enabled = DialogThemes.healthTips().isEnabled()
        val isEnabled: Boolean
            get() = enabled
    }
}
