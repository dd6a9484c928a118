/*
 * Shows a form for a name and an 18-character ID number and checks the number on the device. The
 * dialog only validates the input and puts the birth time in the submit button's tag. The
 * Builder's listener reads that tag, saves the auth and calls the callbacks, and then the dialog
 * closes itself or through its fragment. Callbacks wait in the shared DialogState extras so that a
 * recreated builder gets them back.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.ExitCallback
import com.ixtafen.policy.callback.RealNameCallback
import com.ixtafen.policy.dialog.base.BaseDialogBuilder
import com.ixtafen.policy.dialog.base.DialogDismissListener
import com.ixtafen.policy.dialog.base.DialogThemes
import com.ixtafen.policy.util.PolicyDebug
import java.util.Calendar

/**
 * Real-name (ID card) authentication form. The ID number is checked locally (18 characters,
 * a valid birth date and the ISO 7064 check digit), which gives AuthMode.LocalIDCardNoAuth.
 * Closing it opens the auth exit confirm, unless skipping is allowed by the debug panel.
 */
class RealNameAuthDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    /**
     * Set by the Builder only when a fragment manages the dialog; when it is null, onClick closes
     * the dialog with dismiss().
     */
    private var dismissCallback: DialogDismissListener? = null
    private var clickListener: View.OnClickListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_real_name_auth)
        findViewById<View>(R.id.ew_policy_auth_submit).setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_close).setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // The listener consumes no key, and with setCancelable(false) the back key does not close
        // the form, so only the two buttons can.
        setOnKeyListener { _, _, _ -> false }
        setCancelable(false)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.ew_policy_auth_submit) {
            // Null means a wrong length, a bad check character, an impossible date or a future
            // date; the name only has to be non-blank.
            val birth = parseBirthTime(findViewById<EditText>(R.id.ew_policy_auth_id).text.toString().trim())
            if (birth == null || findViewById<EditText>(R.id.ew_policy_auth_name).text.isBlank()) {
                Toast.makeText(context, R.string.ew_policy_auth_invalid, Toast.LENGTH_SHORT).show()
                return
            }
            // The Builder's listener casts this tag to Long, so it must be set before
            // clickListener runs.
            v.tag = birth
        }
        clickListener?.onClick(v)
        dismissCallback?.onDismiss() ?: dismiss()
    }

    companion object {
        private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        private const val CHECK_CODES = "10X98765432"

        /** Birth time of a valid 18-character ID number, else null. */
        fun parseBirthTime(id: String): Long? {
            if (!Regex("\\d{17}[\\dXx]").matches(id)) return null
            val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
            // Each of the first 17 digits is multiplied by its weight, and the sum mod 11 picks
            // the expected last character: for a sum of 189, 189 % 11 = 2 and CHECK_CODES[2] is
            // 'X', so the ID must end in X or x.
            if (CHECK_CODES[sum % 11] != id[17].uppercaseChar()) return null
            val year = id.substring(6, 10).toInt()
            val month = id.substring(10, 12).toInt()
            val day = id.substring(12, 14).toInt()
            // Characters 6-13 hold the date, so 19900115 gives 1990, Calendar month 0 and day 15;
            // clear() zeroes the time so the result is local midnight, and the non-lenient
            // calendar rejects a day such as 0230 instead of rolling it over.
            val cal = Calendar.getInstance().apply { isLenient = false; clear(); set(year, month - 1, day) }
            return try {
                // A date that does not exist throws here when the time is computed; a date after
                // now is refused by takeIf.
                cal.timeInMillis.takeIf { it <= System.currentTimeMillis() }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    class Builder(context: Context) : BaseDialogBuilder(context, DialogThemes.realNameAuth()) {
        private var exitCallback: ExitCallback? = null
        private var realNameCallback: RealNameCallback? = null
        private var appKey: String? = null

        fun setExitCallback(callback: ExitCallback) = apply { exitCallback = callback }
        fun setRealNameCallback(callback: RealNameCallback) = apply { realNameCallback = callback }
        fun setAppKey(key: String) = apply { appKey = key }

        /**
         * Slots 2 and 3 hold this builder's callbacks; the base then reads slots 0-1 and the saved
         * args.
         */
        override fun restoreState(bundle: Bundle): Boolean {
            (getState().getExtras()[2] as? ExitCallback)?.let { setExitCallback(it) }
            (getState().getExtras()[3] as? RealNameCallback)?.let { setRealNameCallback(it) }
            return super.restoreState(bundle)
        }

        override fun saveState(): Bundle {
            getState().getExtras()[2] = exitCallback
            getState().getExtras()[3] = realNameCallback
            return super.saveState()
        }

        override fun onDialogShown(success: Boolean, dialog: Dialog) {
            if (!success) {
                // Logged only on a first show, not when a recreated fragment shows the dialog
                // again.
                EwEventSDK.getEventPlatform().logEvent(getContext(), "popup_window", mapOf("popup_id" to "realNameAuth"))
            }
            super.onDialogShown(success, dialog)
        }

        override fun createDialog(bundle: Bundle): RealNameAuthDialog {
            appKey?.let { bundle.putString("AppKey", it) }
            val exitCallback = this.exitCallback
            val realNameCallback = this.realNameCallback
            val listener = View.OnClickListener { v ->
                when (v?.id) {
                    R.id.ew_policy_auth_submit -> {
                        EwPolicySDK.saveAuth(getContext(), EwPolicySDK.AuthMode.LocalIDCardNoAuth, v.tag as Long)
                        EwEventSDK.getEventPlatform().setUserProperty(getContext(), "auth_mode", EwPolicySDK.AuthMode.LocalIDCardNoAuth.name)
                        // Clears all four callback slots of this kind, so a later restore brings
                        // none back.
                        getState().getExtras().fill(null)
                        realNameCallback?.onAuthenticated()
                    }
                    R.id.ew_policy_close -> {
                        if (PolicyDebug.isSkipAuth) {
                            // Only the skip is recorded; no callback is called, and the form then
                            // closes.
                            EwPolicySDK.saveAuth(getContext(), EwPolicySDK.AuthMode.SkippedAuth, null)
                        } else {
                            // show() returns early while the state says showing, so the flag is
                            // reset first.
                            DialogThemes.authExit().setShowing(false)
                            AuthExitDialog.AuthExitBuilder(getContext()).apply {
                                if (exitCallback != null) setExitCallback(exitCallback)
                                realNameCallback?.let { setRealNameCallback(it) }
                            }.setBundle(bundle).show()
                        }
                    }
                }
            }
            return RealNameAuthDialog(getContext()).also {
                it.dismissCallback = getDismissListener()
                it.clickListener = listener
            }
        }
    }
}
