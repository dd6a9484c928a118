/*
 * Builds a confirmation dialog with "back" and "exit" buttons. Touching outside does not close it,
 * and every key event is consumed. Its texts depend on the publish area. The builder stores an
 * exit callback and a URLSpan transform in extras slots 2 and 3. At creation it settles the
 * publish area from the bundle, installs a click handler, and only then builds the views. The
 * handler either exits or reopens PolicyDialog with the same callbacks and bundle.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.ClickHandler
import com.ixtafen.policy.callback.ExitPolicyCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes

class PolicyExitDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dismissCallback: DialogDismissListener? = null
    /**
     * The SDK value is only the default. createDialog may replace it before setupViews reads it.
     */
    private var publishArea = EwPolicySDK.getPublishArea()
    private var clickHandler: ClickHandler? = null

    /**
     * This is not called from init. It must run after publishArea is final, because the texts are
     * chosen here.
     */
    private fun setupViews() {
        setContentView(R.layout.ew_policy_dialog_policy_exit_confirm)
        // Area 1 selects the plain strings, and any other value selects the "_gp" strings. For
        // example, area 2 shows ew_policy_exit_game_gp on the exit button.
        val isCnArea = publishArea == 1
        findViewById<TextView>(R.id.ew_exit_confirm_title).setText(if (isCnArea) R.string.ew_policy_exit_policy_confirm_title else R.string.ew_policy_exit_policy_confirm_title_gp)
        findViewById<TextView>(R.id.ew_exit_confirm_desc).setText(if (isCnArea) R.string.ew_policy_exit_policy_confirm_msg else R.string.ew_policy_exit_policy_confirm_msg_gp)
        findViewById<TextView>(R.id.ew_policy_back).setText(if (isCnArea) R.string.ew_policy_back else R.string.ew_policy_back_gp)
        findViewById<TextView>(R.id.ew_policy_exit).setText(if (isCnArea) R.string.ew_policy_exit_game else R.string.ew_policy_exit_game_gp)
        findViewById<View>(R.id.ew_policy_back)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { di, keyCode, event -> consumeKey(di, keyCode, event) }
    }

    // Swallows every key event, so the back key cannot close the dialog.
    private fun consumeKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = true

    /**
     * The dialog closes only when the handler returns true. A null handler compares unequal to
     * true, so the dialog stays open.
     */
    override fun onClick(v: View?) {
        if (clickHandler?.onClick(v) == true) {
            dismissCallback?.onDismiss() ?: dismiss()
        }
    }

    

    class PolicyExitBuilder(context: Context) : BaseDialogBuilder(context, DialogThemes.policyExit()) {
        private var exitCallback: ExitPolicyCallback? = null
        private var spanTransform: ((URLSpan) -> URLSpan)? = null

        fun setSpanTransform(m: (URLSpan) -> URLSpan) = apply { this.spanTransform = m }
        fun setExitCallback(h: ExitPolicyCallback) = apply { this.exitCallback = h }

        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? ExitPolicyCallback)?.let { setExitCallback(it) }
            (getState().getExtras()[3] as? ((URLSpan) -> URLSpan))?.let { setSpanTransform(it) }
            return super.restoreState(bundle)
        }

        override fun saveState(): Bundle {
            getState().getExtras()[2] = exitCallback
            getState().getExtras()[3] = spanTransform
            return super.saveState()
        }

        override fun createDialog(bundle: Bundle): PolicyExitDialog {
            // Locals capture the values at creation, so later setter calls do not change this
            // handler.
            val exitCallback = this.exitCallback
            val spanTransform = this.spanTransform
            val handler = object : ClickHandler {
                override fun onClick(v: View?): Boolean {
                    when (v?.id) {
                        R.id.ew_policy_exit -> {
                            exitCallback?.onExit()
                            // Clearing the extras drops the saved callback and transform, so
                            // nothing is restored later.
                            getState().getExtras().fill(null)
                            DialogThemes.policy().setShowing(false)
                        }
                        R.id.ew_policy_back -> {
                            DialogThemes.policy().setShowing(false)
                            // PolicyDialog is rebuilt with the same callback, transform and
                            // bundle, which includes the PublishArea value settled below.
                            PolicyDialog.Builder(getContext()).apply {
                                if (exitCallback != null) {
                                    setExitCallback(exitCallback)
                                }
                                if (spanTransform != null) {
                                    setSpanTransform(spanTransform)
                                }
                            }.setBundle(bundle).show()
                        }
                    }
                    return true
                }
            }
            return PolicyExitDialog(getContext()).also {
                it.dismissCallback = getDismissListener()
                // The bundle value wins if present. Otherwise the current area is written into the
                // bundle, so a PolicyDialog rebuilt from it uses the same area. For example, with
                // the key absent and the SDK returning 1, the bundle gets PublishArea=1.
                if (bundle.containsKey("PublishArea")) {
                    it.publishArea = bundle.getInt("PublishArea", EwPolicySDK.getPublishArea())
                } else {
                    bundle.putInt("PublishArea", it.publishArea)
                }
                it.clickHandler = handler
                // setupViews runs last, so it sees the final publishArea and a handler that is
                // already attached.
                it.setupViews()
            }
        }
    }
}
