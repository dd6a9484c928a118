/*
 * Checks the first-launch privacy consent. On first launch MainActivity shows it, and agreeing
 * stores acceptPolicy and keeps the screen running. Refusing leads to an exit confirmation: its
 * Back returns to the consent, and its Exit reports onRejected. The refusal tests build the dialog
 * themselves on a TransmitActivity, with mode 2 and a counting callback. Every test closes its
 * host screen afterwards, so the next test does not meet a leftover dialog.
 */
package com.ixtafen.policy

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ixtafen.policy.listener.ExitPolicyCallback
import app.prefs.PrefUtil
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * First-launch consent, from MainActivity; the refusal paths through the builder as
 * MainActivity.showPolicyIfNeeded calls it (its onRejected ends the process).
 */
@RunWith(RobolectricTestRunner::class)
class PolicyConsentTest {
    /**
     * Counts callback calls, so a test can check that one path reported exactly once and the other
     * not at all.
     */
    private class Result : ExitPolicyCallback {
        var accepted = 0
        var rejected = 0
        override fun onRejected() { rejected++ }
        override fun onAccepted() { accepted++ }
    }

    private val result = Result()
    // MainActivity's base, as the host screen
    private var controller = Robolectric.buildActivity(TransmitActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Finishes the screen before pausing, stopping and destroying it, then idles so that
     * dismissals posted during teardown run before the next step.
     */
    private fun close(screen: ActivityController<TransmitActivity>) {
        screen.get().finish()
        screen.pause().stop().destroy()
        idle()
    }

    // the dialog kinds live as long as the process: each test closes its screen as the app does
    @After
    fun closeScreen() = close(controller)

    private fun showConsent() {
        // Idling lets the dialog, shown through the main looper, actually appear before the test
        // looks it up.
        EwPolicySDK.builder(controller.get()).setCallback(result).setMode(2).show()
        idle()
    }

    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun mainScreenAsksOnFirstLaunchAndAgreeGoesOn() {
        // Building MainActivity on a fresh install brings up the consent once the main looper is
        // idled.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        click(R.id.ew_policy_agree)
        assertFalse(consent.isShowing)
        assertFalse(main.get().isFinishing)
        // The stored acceptPolicy flag and isPrivacyAgreed must both report the agreement.
        assertTrue(PrefUtil.getBoolean(main.get(), "acceptPolicy", false))
        assertTrue(EwPolicySDK.isPrivacyAgreed(main.get()))
        // the next start goes on without asking
        main.get().finish()
        main.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // No new dialog was created on the second start, so the latest dialog is still the first
        // consent.
        assertSame(consent, ShadowDialog.getLatestDialog())
    }

    @Test
    fun refuseLeadsToExitConfirmWithBackAndExit() {
        showConsent()
        click(R.id.ew_policy_refuse)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("Back", confirm.findViewById<TextView>(R.id.ew_policy_back).text.toString())
        assertEquals("Exit", confirm.findViewById<TextView>(R.id.ew_policy_exit).text.toString())
        // Back closes only the confirmation and brings the consent back, without reporting a
        // rejection.
        click(R.id.ew_policy_back)
        assertFalse(confirm.isShowing)
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again.isShowing)
        assertNotNull(again.findViewById<View>(R.id.ew_policy_agree))
        assertEquals(0, result.rejected)
        click(R.id.ew_policy_refuse)
        click(R.id.ew_policy_exit)
        // Only Exit on the confirmation calls onRejected, once, and the agreement stays unset.
        assertEquals(1, result.rejected)
        assertEquals(0, result.accepted)
        assertFalse(EwPolicySDK.isPrivacyAgreed(controller.get()))
    }

    @Test
    fun consentLeftOpenOnAClosedScreenIsAskedAgain() {
        showConsent()
        val first = ShadowDialog.getLatestDialog()
        // Closing the host while the consent is showing must not leave it counted as up. The
        // second show on a new screen then builds a new dialog instead of treating the old one as
        // still showing.
        close(controller)
        // controller is a var so this test can swap in the new screen, which the @After then
        // closes.
        controller = Robolectric.buildActivity(TransmitActivity::class.java).setup()
        showConsent()
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(first, second)
        assertTrue(second.isShowing)
    }
}
