/*
 * Shows a full-screen dialog that renders policy HTML in a WebView. Each dialog gets its content
 * provider at construction. The builder applies optional bundle settings to that provider before
 * renderContent runs. Rendering must come after this setup, because the HTML is read from the
 * provider at render time. The close button ends the dialog through the dismiss listener or
 * dismiss().
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.content.PolicyContentProvider
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes

class PolicyContentDialog private constructor(context: Context) : Dialog(context, R.style.EwPolicyFullScreenDialog) {
    /**
     * The provider belongs to this dialog and is changed in place by the builder before rendering.
     */
    private val policyContent: PolicyContentProvider = EwPolicySDK.getPolicyContent(context)
    private var dismissCallback: DialogDismissListener? = null

    class PolicyContentBuilder(context: Context) : BaseDialogBuilder(context, DialogThemes.policyContent()) {

        /**
         * Showing failed only when success is false. In that case a "popup_window" event with
         * popup_id "PolicyContent" is logged.
         */
        override fun onDialogShown(success: Boolean, dialog: Dialog) {
            if (!success) {
                EwEventSDK.getEventPlatform().logEvent(getContext(),"popup_window", mapOf("popup_id" to "PolicyContent"))
            }
            super.onDialogShown(success,dialog)
        }

        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): PolicyContentBuilder {
            super.setOnDismissListener(onDismissListener)
            return this
        }

        /**
         * Each setting is applied only when its key is present, so missing keys leave the
         * provider's defaults. The getInt fallbacks matter only when a key holds a value that is
         * not an Int.
         */
        override fun createDialog(bundle: Bundle): Dialog {
            val dialog = PolicyContentDialog(getContext())
            dialog.dismissCallback = getDismissListener()
            if (bundle.containsKey("PolicyTextColor")) {
                dialog.policyContent.setTextColor(bundle.getInt("PolicyTextColor", 0x3D3D3D))
            }
            if (bundle.containsKey("PolicyBgColor")) {
                dialog.policyContent.setBackgroundColor(bundle.getInt("PolicyBgColor", Color.WHITE))
            }
            if (bundle.containsKey("PolicyAccount")) {
                val account = bundle.getInt("PolicyAccount", 0)
                // The stored number is matched against each account's no. A number with no match
                // leaves the account unchanged.
                val target = EwPolicySDK.PolicyAccount.values().firstOrNull { it.no == account }
                if (target != null) {
                    dialog.policyContent.setAccount(target)
                }
            }
            // Both the name key and the email key must be present. "PolicyIsCNAccount" defaults to
            // false when it is absent.
            if (bundle.containsKey("PolicyCustomAccount") && bundle.containsKey("PolicyEmail")) {
                val name = bundle.getString("PolicyCustomAccount", "")
                val email = bundle.getString("PolicyEmail", "")
                val isCNAccount = bundle.getBoolean("PolicyIsCNAccount", false)
                dialog.policyContent.setCustomAccount(name, email, isCNAccount)
            }
            if (bundle.containsKey("PolicyContentType")) {
                dialog.policyContent.setContentType(bundle.getInt("PolicyContentType", 1))
            }
            // renderContent runs last, so the HTML it loads already reflects every setting applied
            // above.
            return dialog.also {
                it.renderContent()
            }
        }
    }

    private fun renderContent() {
        setContentView(R.layout.ew_policy_content)
        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener { v -> handleClose(v) }
        // The HTML is passed in as a string with no base URL. Relative references therefore have
        // no site to resolve against.
        findViewById<WebView>(R.id.ew_policy_content).loadDataWithBaseURL(
            null,
            policyContent.getContent(),
            "text/html", "UTF-8", null
        )
    }

    private fun handleClose(view: View?) {
        dismissCallback?.onDismiss() ?: dismiss()
    }

}
