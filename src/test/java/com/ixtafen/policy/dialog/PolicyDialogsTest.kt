/*
 * Covers the policy dialogs around the consent choice. A policy link in the consent text opens the
 * policy page in a WebView dialog. The network error dialog's settings button opens system
 * settings. A dialog already showing is not shown twice, and it comes back after the activity is
 * recreated. Each test runs on its own TransmitActivity host, idles the main looper after every
 * action so posted dialog work completes, and closes the host afterwards.
 */
package com.ixtafen.policy.dialog

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.callback.NetworkErrorCallback
import com.ixtafen.policy.listener.ExitPolicyCallback
import com.ixtafen.transmit.TransmitActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The other policy dialogs, shown through the same builder base as the consent dialog. */
@RunWith(RobolectricTestRunner::class)
class PolicyDialogsTest {
    private val controller = Robolectric.buildActivity(TransmitActivity::class.java).setup()
    /**
     * Counted by the consent callback. The recreation test expects exactly one accept.
     */
    private var accepted = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // the dialog kinds live as long as the process: each test closes its screen as the app does
    @After
    fun closeScreen() {
        controller.get().finish()
        controller.pause().stop().destroy()
        idle()
    }

    private fun showConsent() {
        EwPolicySDK.builder(controller.get()).setCallback(object : ExitPolicyCallback {
            override fun onRejected() {}
            override fun onAccepted() { accepted++ }
        }).setMode(2).show()
        idle()
    }

    @Test
    fun consentLinkOpensPolicyTextInWebView() {
        showConsent()
        val consent = ShadowDialog.getLatestDialog()
        val message = consent.findViewById<TextView>(R.id.ew_policy_message)
        val text = message.text as Spanned
        text.getSpans(0, text.length, URLSpan::class.java).first { it.url == "policy://2" }.onClick(message)
        idle()
        val content = ShadowDialog.getLatestDialog()
        // The page is read from the HTML last passed to loadDataWithBaseURL on the content
        // WebView.
        val html = shadowOf(content.findViewById<WebView>(R.id.ew_policy_content)).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Terms of Service"))
        // The {account} placeholder must be filled in before the HTML is loaded.
        assertFalse(html.contains("{account}"))
        content.findViewById<View>(R.id.ew_policy_close).performClick()
        idle()
        assertFalse(content.isShowing)
        // Closing the content dialog goes back to the consent, which stays showing underneath.
        assertTrue(consent.isShowing)
    }

    @Test
    fun networkErrorSettingsOpensSystemSettings() {
        var settings = 0
        NetworkErrorDialog.NetworkErrorBuilder(controller.get()).setListener(object : NetworkErrorCallback {
            override fun onIKnow() {}
            override fun onGotoSettings() { settings++ }
        }).show()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ew_policy_goto_setting).performClick()
        idle()
        assertEquals(1, settings)
        assertFalse(dialog.isShowing)
        // The settings button runs the callback once, closes the dialog, and starts the system
        // settings screen through the application.
        assertEquals("android.settings.SETTINGS", shadowOf(controller.get().application).nextStartedActivity.action)
    }

    @Test
    fun aShowingDialogIsNotShownTwiceAndSurvivesRecreation() {
        showConsent()
        val first = ShadowDialog.getLatestDialog()
        showConsent()
        // The second show on the same screen is dropped, so the latest dialog is still the first
        // one.
        assertSame(first, ShadowDialog.getLatestDialog())
        controller.recreate()
        idle()
        // After recreate, the fragment manager rebuilds the dialog from its DialogFragment.
        // single() therefore finds one fragment, and its dialog is a new instance.
        val restored = (controller.get().supportFragmentManager.fragments.single() as DialogFragment).dialog!!
        assertNotSame(first, restored)
        assertTrue(restored.isShowing)
        restored.findViewById<View>(R.id.ew_policy_agree).performClick()
        idle()
        // The restored dialog still reaches the callback, so agreeing counts once and records the
        // agreement.
        assertEquals(1, accepted)
        assertTrue(EwPolicySDK.isPrivacyAgreed(controller.get()))
    }
}
