package com.ixtafen.policy.dialog.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import ui.dialog.DialogDelegate
import ui.dialog.ManagedDialogFragment

/**
 * Base of the policy dialogs. In a FragmentActivity the dialog is shown through a
 * ManagedDialogFragment, so it survives recreation (restoreState/saveState); elsewhere it is a
 * plain dialog. A dialog of a kind that is already showing is not shown twice.
 */
abstract class BaseDialogBuilder(private val context: Context, private val state: DialogThemes.DialogState) : DialogDelegate {
    private var bundle = Bundle()
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var showListener: DialogInterface.OnShowListener? = null
    private var fragment: ManagedDialogFragment? = null
    private var dialog: Dialog? = null
    private var started = false

    fun getContext() = context

    fun getState() = state

    /** Null for a plain dialog, which then closes itself. */
    fun getDismissListener(): DialogDismissListener? {
        val activity = context as? FragmentActivity ?: return null
        if (fragment == null) return null
        return DialogDismissListener {
            (activity.supportFragmentManager.findFragmentByTag(state.tag.tag) as? ManagedDialogFragment ?: fragment)?.dismissSafely()
        }
    }

    open fun restoreState(bundle: Bundle): Boolean {
        @Suppress("UNCHECKED_CAST")
        (state.getExtras()[0] as? DialogInterface.OnDismissListener)?.let { dismissListener = it }
        (state.getExtras()[1] as? DialogInterface.OnShowListener)?.let { showListener = it }
        this.bundle = bundle.getBundle("EwPolicyArgs") ?: return false
        return true
    }

    open fun saveState(): Bundle {
        state.getExtras()[0] = dismissListener
        state.getExtras()[1] = showListener
        return Bundle().apply { putBundle("EwPolicyArgs", bundle) }
    }

    abstract fun createDialog(bundle: Bundle): Dialog

    /** success is true when the dialog was restored rather than shown for the first time. */
    open fun onDialogShown(success: Boolean, dialog: Dialog) {
        state.setShowing(true)
        showListener?.onShow(dialog)
    }

    /** success is true when the dialog went away while its state was being saved (a finishing screen restores nothing). */
    open fun onDialogDismissed(success: Boolean, dialog: DialogInterface) {
        if (!success || (context as? Activity)?.isFinishing == true) state.setShowing(false)
        dismissListener?.onDismiss(dialog)
    }

    open fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): BaseDialogBuilder {
        dismissListener = onDismissListener
        return this
    }

    open fun setOnShowListener(onShowListener: DialogInterface.OnShowListener): BaseDialogBuilder {
        showListener = onShowListener
        return this
    }

    fun setBundle(bundle: Bundle): BaseDialogBuilder {
        this.bundle = bundle
        return this
    }

    /** A plain dialog, not managed by a fragment. */
    fun create(): Dialog = createDialog(bundle).also { d ->
        d.setOnShowListener { onDialogShown(false, d) }
        d.setOnDismissListener { onDialogDismissed(false, it) }
    }

    fun show() {
        if (!state.isEnabled() || state.isShowing()) return
        state.setShowing(true)
        val activity = context as? FragmentActivity
        if (activity == null) {
            create().show()
            return
        }
        fragment = ManagedDialogFragment(this, state.tag).also { it.showSafely(activity.supportFragmentManager) }
    }

    override fun getDialog(): Dialog? = dialog ?: createDialog(bundle).also { dialog = it }

    override val savedState: Bundle?
        get() = saveState()

    override fun onRestore(savedState: Bundle?): Boolean {
        if (savedState == null || !restoreState(savedState)) return false
        fragment = (context as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag(state.tag.tag) as? ManagedDialogFragment
        return true
    }

    override fun onDismiss(isStateSaved: Boolean, dialog: DialogInterface) = onDialogDismissed(isStateSaved, dialog)

    override fun onStart(isRestored: Boolean, dialog: Dialog) {
        if (started) return
        started = true
        onDialogShown(isRestored, dialog)
    }
}
