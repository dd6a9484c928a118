/*
 * Builds a confirmation dialog with a continue button and an exit button. Touching outside the
 * dialog does not close it, and it consumes every key event. The builder keeps its two callbacks
 * in slots 2 and 3 of the shared state extras across save and restore. At creation it wraps the
 * button logic in a click listener. The dialog calls that listener first and then closes itself.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.ExitCallback
import com.ixtafen.policy.callback.RealNameCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes

class AuthExitDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dismissCallback: DialogDismissListener? = null
    private var clickListener: View.OnClickListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_auth_exit_confirm)
        findViewById<View>(R.id.ew_policy_continue)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { p0, p1, p2 -> consumeKey(p0,p1,p2) }
    }

    // Swallows every key event, so the back key cannot close the dialog.
    private fun consumeKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = true

    /**
     * The builder's listener runs before closing. Plain dismiss() is the fallback when no dismiss
     * listener was attached.
     */
    override fun onClick(p0: View?) {
        clickListener?.onClick(p0)
        dismissCallback?.onDismiss() ?: dismiss()
    }

    class AuthExitBuilder(context: Context) : BaseDialogBuilder(context, DialogThemes.authExit()) {
        private var exitCallback: ExitCallback? = null
        private var realNameCallback: RealNameCallback? = null

        fun setExitCallback(callback: ExitCallback): AuthExitBuilder {
            exitCallback = callback
            return this
        }

        fun setRealNameCallback(callback: RealNameCallback): AuthExitBuilder {
            realNameCallback = callback
            return this
        }

        /**
         * Null slots, or slots holding another type, are skipped and leave the current field in
         * place. The builder's own values are applied before the base restore runs.
         */
        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? ExitCallback)?.let { setExitCallback(it) }
            (getState().getExtras()[3] as? RealNameCallback)?.let { setRealNameCallback(it) }
            return super.restoreState(bundle)
        }

        /**
         * Slots 2 and 3 match the ones restoreState reads. A null field overwrites a slot that was
         * filled earlier.
         */
        override fun saveState(): Bundle {
            getState().getExtras()[2] = exitCallback
            getState().getExtras()[3] = realNameCallback
            return super.saveState()
        }

        override fun createDialog(bundle: Bundle): AuthExitDialog {
            // The exit callback is copied to a local, so the listener keeps the value set at
            // creation. realNameCallback, in contrast, is read from the builder field when the
            // button is clicked.
            val exitCallback = this.exitCallback
            val listener = View.OnClickListener { view ->
                when (view?.id) {
                    R.id.ew_policy_exit -> {
                        // A missing "CloseAuthMode" key counts as false, so the "auth_mode" user
                        // property is set to UnAuth unless the bundle explicitly turns this off.
                        if(!bundle.getBoolean("CloseAuthMode", false)) {
                            EwEventSDK.getEventPlatform().setUserProperty(getContext(), "auth_mode", EwPolicySDK.AuthMode.UnAuth.name)
                        }
                        exitCallback?.onExit()
                        // Clearing every extras slot drops the stored callbacks, so a later
                        // restoreState finds nothing to reapply.
                        getState().getExtras().fill(null)
                        DialogThemes.realNameAuth().setShowing(false)
                    } 
                    R.id.ew_policy_continue -> {
                        DialogThemes.realNameAuth().setShowing(false)
                        // Continue opens a new RealNameAuthDialog builder with the same callbacks
                        // and the same bundle, so its settings carry over.
                        RealNameAuthDialog.Builder(getContext()).apply {
                            if (exitCallback != null) {
                                setExitCallback(exitCallback)
                            }
                            realNameCallback?.let { setRealNameCallback(it) }
                        }.setBundle(bundle).show()
                    } 
                }
            }
            return AuthExitDialog(getContext()).also {
                it.dismissCallback = getDismissListener()
                it.clickListener = listener
            }
        }
    }
}
