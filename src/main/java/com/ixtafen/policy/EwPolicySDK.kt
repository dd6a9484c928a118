/*
 * Keeps consent, the real-name auth level and the birth time in private preferences of the
 * application context, and drives the consent flow. ConsentBuilder.show parks its callback and
 * mode in object-wide fields. The agree path of the policy dialog, or a consent stored earlier,
 * leads to onPrivacyAgreed, and the exit path leads to onPrivacyRejected; each clears the parked
 * callback before calling it. In auth mode and area 1, an accepted consent goes on to the auth
 * dialog or the health tips.
 */
package com.ixtafen.policy

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.ixtafen.policy.content.PolicyContentProvider
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.PolicyDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import com.ixtafen.policy.listener.ExitPolicyCallback
import com.ixtafen.policy.log.PolicyLogConfig
import com.ixtafen.policy.util.PolicyDebug
import java.util.Calendar

/**
 * Facade of the privacy / real-name SDK: the consent state, the auth state and the dialogs.
 * Everything is stored in the "ew_policy" preferences.
 */
object EwPolicySDK {
    /** Consent only. */
    const val MODE_POLICY = 1
    /** Consent, then real-name authentication where the publish area requires it (CN). */
    const val MODE_POLICY_AUTH = 2

    private const val PREFS = "ew_policy"
    private const val KEY_AGREED = "privacy_agreed"
    private const val KEY_AUTH_MODE = "auth_mode"
    private const val KEY_BIRTH_TIME = "birth_time"

    /** Ordered by strength. */
    enum class AuthMode(val _value: Int) {
        /**
         * Stored as the ordinal and read back by index, so the order of these constants is the
         * stored format; a stored value outside 0 to 5 fails the lookup.
         */
        UnAuth(0), SkippedAuth(1), LocalIDCardNoAuth(2), ServiceAutoPassAuth(3), DatabaseCompareAuth(4), RealAuth(5)
    }

    /** Account named in the policy texts. */
    enum class PolicyAccount(val no: Int, val accountName: String, val email: String, val isCN: Boolean) {
        GP_HAPPY_COLORING(1, "YOUR_DEVELOPER_NAME", "YOUR_SUPPORT_EMAIL", false)
    }

    /**
     * Held in memory only and 0 until set, which counts as the non-CN area.
     */
    private var publishArea = 0
    private var pendingCallback: ExitPolicyCallback? = null
    private var pendingMode = MODE_POLICY

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 1 = mainland China, anything else = Google Play area. */
    @JvmStatic
    fun getPublishArea() = publishArea

    fun setPublishArea(area: Int) {
        publishArea = area
    }

    fun getPolicyContent(ctx: Context) = PolicyContentProvider(ctx)

    fun newBuilder(ctx: Context) = PolicyContentProvider.Builder(ctx)

    fun builder(activity: Activity) = ConsentBuilder(activity)

    fun isPrivacyAgreed(ctx: Context) = prefs(ctx).getBoolean(KEY_AGREED, false)

    fun getAuthMode(ctx: Context): AuthMode {
        val mode = AuthMode.values()[prefs(ctx).getInt(KEY_AUTH_MODE, 0)]
        // The debug skip changes only what is read; the stored value stays UnAuth.
        return if (mode == AuthMode.UnAuth && PolicyDebug.isSkipAuth) AuthMode.SkippedAuth else mode
    }

    /** Age in whole years, or -1 when no birth date is known. */
    fun getUserAge(ctx: Context): Int {
        val prefs = prefs(ctx)
        // A debug birth time wins over the stored one; without either, the function returns -1
        // right here.
        val birth = PolicyDebug.birthTime ?: if (prefs.contains(KEY_BIRTH_TIME)) prefs.getLong(KEY_BIRTH_TIME, 0L) else return -1
        val now = Calendar.getInstance()
        val born = Calendar.getInstance().apply { timeInMillis = birth }
        var age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR)
        // Subtracts a year when this year's birthday has not come yet: for someone born on the
        // 15th of a month, on the 14th of that month the age is one less than the year difference.
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) age--
        return age
    }

    /**
     * Outside the CN area, and for adults, any time is play time. Minors may play from 20:00 to
     * 21:00 on Friday, Saturday and Sunday.
     */
    fun isPlayableTime(ctx: Context): Boolean {
        if (publishArea != 1) return true
        val age = getUserAge(ctx)
        // An unknown age of -1 counts as a minor.
        if (age >= 18) return true
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_WEEK)
        val weekend = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY
        // Hour 20 covers 20:00 through 20:59 in the device's default time zone.
        return weekend && now.get(Calendar.HOUR_OF_DAY) == 20
    }

    fun getAuthDialogBuilder(ctx: Context) = RealNameAuthDialog.Builder(ctx)

    internal fun onPrivacyAgreed(ctx: Context) {
        PolicyLogConfig.log("privacy agreed")
        prefs(ctx).edit().putBoolean(KEY_AGREED, true).apply()
        // Cleared before the call, so a callback that starts a new flow keeps its own parked
        // callback.
        val callback = pendingCallback
        pendingCallback = null
        callback?.onAccepted()
        if (pendingMode == MODE_POLICY_AUTH && publishArea == 1) {
            if (getAuthMode(ctx) == AuthMode.UnAuth) {
                RealNameAuthDialog.Builder(ctx).show()
            } else if (!isPlayableTime(ctx)) {
                HealthTipsDialog.HealthTipsBuilder(ctx).show()
            }
        }
    }

    internal fun onPrivacyRejected() {
        PolicyLogConfig.log("privacy rejected")
        val callback = pendingCallback
        pendingCallback = null
        callback?.onRejected()
    }

    internal fun saveAuth(ctx: Context, mode: AuthMode, birthTime: Long?) {
        PolicyLogConfig.log("auth mode ${mode.name}")
        // The inner apply is Kotlin's scope function on the editor; the outer apply() writes
        // asynchronously. A null birth time removes the stored one, so getUserAge then gives -1.
        prefs(ctx).edit().putInt(KEY_AUTH_MODE, mode.ordinal).apply {
            if (birthTime != null) putLong(KEY_BIRTH_TIME, birthTime) else remove(KEY_BIRTH_TIME)
        }.apply()
    }

    /** Starts the consent flow: the policy dialog, and on refusal its exit confirm. */
    class ConsentBuilder(private val activity: Activity) {
        private var callback: ExitPolicyCallback? = null
        private var mode = MODE_POLICY

        fun setCallback(callback: ExitPolicyCallback) = apply { this.callback = callback }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun show() {
            // There is one global slot: a second show before the first is answered replaces the
            // parked callback and mode.
            pendingCallback = callback
            pendingMode = mode
            // With consent already stored, no dialog appears and the callback runs at once.
            if (isPrivacyAgreed(activity)) {
                onPrivacyAgreed(activity)
                return
            }
            PolicyDialog.Builder(activity)
                .setExitCallback(object : com.ixtafen.policy.callback.ExitPolicyCallback {
                    override fun onExit() = onPrivacyRejected()
                })
                .setBundle(Bundle().apply { putInt("PolicyMode", mode) })
                .show()
        }
    }
}
