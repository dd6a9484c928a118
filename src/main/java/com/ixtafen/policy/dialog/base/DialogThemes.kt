/*
 * Keeps one process-wide state object per kind of policy dialog, shared by every builder of that
 * kind; BaseDialogBuilder.show() reads and sets its showing flag, and the extras carry callbacks
 * across recreation.
 */
package com.ixtafen.policy.dialog.base

import android.content.Context
import com.ixtafen.policy.dialog.AuthExitDialog
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.dialog.PolicyContentDialog
import com.ixtafen.policy.dialog.PolicyDialog
import com.ixtafen.policy.dialog.PolicyExitDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import ui.dialog.ManagedDialogFragment

/**
 * One shared state per kind of policy dialog: whether it is enabled and showing, the extras that
 * carry its callbacks across recreation (slots 0-1 the base's, 2-3 the builder's), and the tag
 * under which its fragment is rebuilt.
 */
object DialogThemes {

    /**
     * createBuilder is kept in the fragment tag, so a recreated fragment can make a fresh builder
     * of the right kind for the given context.
     */
    class DialogState(name: String, createBuilder: (Context) -> BaseDialogBuilder) {
        val tag = ManagedDialogFragment.Tag(name, 4, createBuilder)
        /**
         * Four slots: 0-1 for the base builder's listeners and 2-3 for the subclass's callbacks;
         * the array itself is returned, so writes go straight into the state.
         */
        private val extras = arrayOfNulls<Any?>(4)
        private var enabled = true
        /**
         * True from show() until a dismiss that is not part of saving state, so a second show() of
         * the same kind is ignored.
         */
        private var showing = false

        fun isEnabled() = enabled
        fun isShowing() = showing
        fun setShowing(value: Boolean) {
            showing = value
        }
        fun getExtras(): Array<Any?> = extras
    }

    private val authExit = DialogState("EwPolicyAuthExit") { AuthExitDialog.AuthExitBuilder(it) }
    private val realNameAuth = DialogState("EwPolicyRealNameAuth") { RealNameAuthDialog.Builder(it) }
    private val healthTips = DialogState("EwPolicyHealthTips") { HealthTipsDialog.HealthTipsBuilder(it) }
    private val networkError = DialogState("EwPolicyNetworkError") { NetworkErrorDialog.NetworkErrorBuilder(it) }
    private val policyContent = DialogState("EwPolicyContent") { PolicyContentDialog.PolicyContentBuilder(it) }
    private val policyExit = DialogState("EwPolicyExit") { PolicyExitDialog.PolicyExitBuilder(it) }
    private val policy = DialogState("EwPolicy") { PolicyDialog.Builder(it) }

    fun authExit() = authExit
    fun realNameAuth() = realNameAuth
    fun healthTips() = healthTips
    fun networkError() = networkError
    fun policyContent() = policyContent
    fun policyExit() = policyExit
    fun policy() = policy
}
