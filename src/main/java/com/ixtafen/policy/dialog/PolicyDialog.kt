/*
 * Builds and shows the privacy consent dialog. The Builder keeps the exit callback and an optional
 * span transform in slots 2 and 3 of its state extras, so they survive the base builder's save and
 * restore. createDialog wires a click listener that records consent or opens the exit confirm with
 * the same bundle. The dialog itself turns message links into clickable spans, blocks keys and
 * outside taps, and dismisses after either button.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.ExitPolicyCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes

/**
 * The privacy consent dialog. "Agree" records the consent; "Refuse" opens the exit confirm.
 * Links "policy://<type>" in the message open the policy text of that content type.
 */
class PolicyDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dismissCallback: DialogDismissListener? = null
    private var clickListener: View.OnClickListener? = null

    private fun setupViews(spanTransform: ((URLSpan) -> URLSpan)?) {
        setContentView(R.layout.ew_policy_dialog_policy)
        val message = findViewById<TextView>(R.id.ew_policy_message)
        val text = SpannableString(HtmlCompat.fromHtml(context.getString(R.string.ew_policy_message), HtmlCompat.FROM_HTML_MODE_LEGACY))
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            // Each link keeps its range but gets the transform's span, or a ContentSpan when no
            // transform is set.
            text.setSpan((spanTransform ?: ::ContentSpan)(span), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        message.text = text
        message.movementMethod = LinkMovementMethod.getInstance()
        findViewById<View>(R.id.ew_policy_agree).setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_refuse).setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Returning true consumes every key, including back, so only the two buttons close the
        // dialog.
        setOnKeyListener { _, _, _ -> true }
        // The width is the screen width times the resource fraction: 1080 px with a fraction of
        // 0.8 gives 864 px.
        val width = context.resources.displayMetrics.widthPixels *
            context.resources.getFraction(R.fraction.ewpolicy_dialog_width_percent, 1, 1)
        window?.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onClick(v: View?) {
        clickListener?.onClick(v)
        // The builder's listener runs first; dismiss() is only the fallback when no dismiss
        // listener is set.
        dismissCallback?.onDismiss() ?: dismiss()
    }

    /** Opens the policy text of the content type named by the link ("policy://2" = terms). */
    private class ContentSpan(span: URLSpan) : URLSpan(span.url) {
        override fun onClick(widget: View) {
            val type = url.substringAfter("policy://").toIntOrNull() ?: 1
            PolicyContentDialog.PolicyContentBuilder(widget.context)
                .setBundle(Bundle().apply { putInt("PolicyContentType", type) })
                .show()
        }
    }

    class Builder(context: Context) : BaseDialogBuilder(context, DialogThemes.policy()) {
        private var exitCallback: ExitPolicyCallback? = null
        private var spanTransform: ((URLSpan) -> URLSpan)? = null

        fun setSpanTransform(m: (URLSpan) -> URLSpan) = apply { this.spanTransform = m }
        fun setExitCallback(h: ExitPolicyCallback) = apply { this.exitCallback = h }

        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? ExitPolicyCallback)?.let { setExitCallback(it) }
            @Suppress("UNCHECKED_CAST")
            (getState().getExtras()[3] as? ((URLSpan) -> URLSpan))?.let { setSpanTransform(it) }
            return super.restoreState(bundle)
        }

        override fun saveState(): Bundle {
            getState().getExtras()[2] = exitCallback
            getState().getExtras()[3] = spanTransform
            return super.saveState()
        }

        override fun onDialogShown(success: Boolean, dialog: Dialog) {
            if (!success) {
                // The popup event is logged only when the show reports no success.
                EwEventSDK.getEventPlatform().logEvent(getContext(), "popup_window", mapOf("popup_id" to "policy"))
            }
            super.onDialogShown(success, dialog)
        }

        override fun createDialog(bundle: Bundle): PolicyDialog {
            // Copied now, so the listener uses the values the builder held when this dialog was
            // created.
            val exitCallback = this.exitCallback
            val spanTransform = this.spanTransform
            val listener = View.OnClickListener { v ->
                when (v?.id) {
                    R.id.ew_policy_agree -> {
                        // All extras slots are cleared before consent is recorded, which drops the
                        // saved callback and transform.
                        getState().getExtras().fill(null)
                        EwPolicySDK.onPrivacyAgreed(getContext())
                    }
                    R.id.ew_policy_refuse -> {
                        // Clears the exit theme's showing flag first, then passes both handlers
                        // and this bundle to the exit confirm; the policy dialog itself is
                        // dismissed after the listener returns.
                        DialogThemes.policyExit().setShowing(false)
                        PolicyExitDialog.PolicyExitBuilder(getContext()).apply {
                            if (exitCallback != null) setExitCallback(exitCallback)
                            if (spanTransform != null) setSpanTransform(spanTransform)
                        }.setBundle(bundle).show()
                    }
                }
            }
            return PolicyDialog(getContext()).also {
                it.dismissCallback = getDismissListener()
                it.clickListener = listener
                it.setupViews(spanTransform)
            }
        }
    }
}
