package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.NetworkErrorCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes
import com.safedk.android.utils.Logger

class NetworkErrorDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dismissCallback: DialogDismissListener? = null
    private var listener: NetworkErrorCallback? = null

    init {
        setContentView(R.layout.ew_policy_dialog_network_error)
        findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_goto_setting)?.setOnClickListener(this)
    }

    /**
     * Clicks from any other view id skip both branches, but the dialog still closes.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.ew_policy_i_know -> {
                listener?.onIKnow()
            }
            R.id.ew_policy_goto_setting -> {
                // The click is logged before the settings screen opens. After that, the listener's
                // onGotoSettings is called.
                EwEventSDK.getEventPlatform().logEvent(context, "button_click", mapOf("button_id" to "goto_setting"))
                // "android.settings.SETTINGS" is the standard action for the system settings
                // screen.
                startActivityLogged(context, Intent("android.settings.SETTINGS"))
                listener?.onGotoSettings()
            }
        }
        dismissCallback?.onDismiss()?:dismiss()
    }

    class NetworkErrorBuilder(context: Context) : BaseDialogBuilder(context, DialogThemes.networkError()) {
        private var listener: NetworkErrorCallback? = null

        fun setListener(l: NetworkErrorCallback): NetworkErrorBuilder {
            listener = l
            return this
        }

        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? NetworkErrorCallback)?.let{ setListener(it) }
            return super.restoreState(bundle)
        }

        /**
         * The base call is kept, and only the return type changes, so chained calls keep the
         * NetworkErrorBuilder methods.
         */
        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): NetworkErrorBuilder {
            super.setOnDismissListener(onDismissListener)
            return this
        }

        override fun setOnShowListener(onShowListener: DialogInterface.OnShowListener): NetworkErrorBuilder {
            super.setOnShowListener(onShowListener)
            return this
        }

        override fun saveState(): Bundle {
            getState().getExtras()[2] = listener
            return super.saveState()
        }

        /**
         * When success is false, the popup_id is "networkError". The base handler still runs
         * afterwards.
         */
        override fun onDialogShown(success: Boolean, dialog: Dialog) {
            if (!success) {
                EwEventSDK.getEventPlatform().logEvent(getContext(), "popup_window", mapOf("popup_id" to "networkError"))
            }
            super.onDialogShown(success,dialog)
        }

        /**
         * Delegates to the base without changes.
         */
        override fun onDialogDismissed(success: Boolean, dialog: DialogInterface) {
            super.onDialogDismissed(success,dialog)
        }

        override fun createDialog(bundle: Bundle): Dialog = NetworkErrorDialog(getContext()).also {
            it.dismissCallback = getDismissListener()
            it.listener = listener
        }

    }

    companion object {
        private var shown = false
        private var enabled = DialogThemes.networkError().isEnabled()

        fun setShown(v: Boolean) {
            shown = v
        }

        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
