/*
 * Drives the feedback dialog end to end on a host activity. Each test points the upload_url
 * preference at a local server started for that test, opens the dialog through
 * FeedbackHelper.showFeedback, taps its choices and fills its fields, then reads what the server
 * received. Each click is followed by idling the main looper. Uploads finish off the main thread,
 * so the test waits for them by polling through runUntil.
 */
package com.ixtafen.feedback.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ixtafen.android.feedback.R
import com.ixtafen.feedback.server.LocalFeedbackServer
import com.ixtafen.transmit.TransmitActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Feedback opened as the screens open it (FeedbackHelper.showFeedback), sent to the local feedback server. */
@RunWith(RobolectricTestRunner::class)
class FeedbackFlowTest {
    /**
     * TemporaryFolder gives each test fresh folders for the server's storage and the screenshot
     * file, and removes them afterward.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    // DrawActivity's base, as the host screen
    private val activity = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
    private lateinit var server: LocalFeedbackServer
    private lateinit var page: View

    @Before
    fun startServer() {
        // A new server per test means received starts empty in every test, which the single() and
        // isEmpty() checks rely on.
        server = LocalFeedbackServer(tmp.newFolder("server"))
    }

    @After
    fun stopServer() = server.stop()

    private fun open(url: String = server.url) {
        // commit() writes synchronously, so the URL is stored before the dialog opens and starts
        // using it.
        activity.getSharedPreferences("feedback_settings", Context.MODE_PRIVATE).edit().putString("upload_url", url).commit()
        FeedbackHelper.showFeedback(activity, "1.0", "feedback-test")
        idle()
        // single() requires the dialog to be the host's only fragment. page is the dialog window's
        // root view, where every later findViewById looks.
        page = (activity.supportFragmentManager.fragments.single() as DialogFragment).dialog!!.window!!.decorView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the worker thread and the main looper run until done, for at most 5 s. */
    private fun runUntil(done: () -> Boolean) {
        // 100 rounds of 50 ms looper time make up the 5 s bound, and the 20 ms real sleep gives
        // the worker thread time between rounds. If done never becomes true, the loop just returns
        // and the caller's next assertion fails.
        for (i in 0 until 100) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun finishButton() = page.findViewById<Button>(R.id.feedback_finish_button)

    /** What the server received, once the finish page says it is sent. */
    private fun sent(): LocalFeedbackServer.Submission {
        // The finish button shows the feedback_finish text once the submission is sent, so waiting
        // for it means the server already has the data. The ?. covers the moment before the button
        // exists.
        runUntil { finishButton()?.text == activity.getString(R.string.feedback_finish) }
        // single() also asserts that exactly one submission arrived.
        return server.received.single()
    }

    private fun click(id: Int) {
        page.findViewById<View>(id).performClick()
        idle()
    }

    private fun type(id: Int, text: String) = page.findViewById<EditText>(id).setText(text)

    @Test
    fun problemReportWithScreenshotReachesTheServer() {
        open()
        click(R.id.feedback_reason_1) // Report a problem
        // The scene rows have no ids of their own, so the first child is chosen by position and
        // the layout's row order decides which scene this is.
        page.findViewById<ViewGroup>(R.id.feedback_scene).getChildAt(0).performClick() // While drawing
        idle()
        val subtypes = page.findViewById<ViewGroup>(R.id.feedback_subtype)
        // The subtype rows may only appear some time after the scene is picked, so the test waits
        // for them before clicking one by index.
        runUntil { subtypes.childCount > 0 }
        subtypes.getChildAt(1).performClick() // My drawing was lost
        idle()
        val shot = tmp.newFile("shot.png")
        // An 8 by 8 PNG is enough to make a valid image for the picker result.
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.id.feedback_shot_card_1)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Handing back the file Uri as the picker result makes the dialog take the screenshot,
        // after which a second card appears for another one.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        runUntil { page.findViewById<View>(R.id.feedback_shot_card_2).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.feedback_shot_card_2).visibility)
        type(R.id.feedback_user_input, "My drawing was gone after a call")
        type(R.id.feedback_contact, "me@example.com")
        click(R.id.feedback_submit)
        val sent = sent()
        assertEquals("drawing_lost", sent.fields["feedback_type_id"])
        assertEquals("My drawing was gone after a call", sent.fields["feedback_desc"])
        assertEquals("me@example.com", sent.fields["contact"])
        // One screenshot was picked, so one file is uploaded.
        assertEquals(1, sent.files.size)
        finishButton().performClick()
        idle()
        // Tapping finish after a successful send dismisses the dialog, leaving the host with no
        // fragments.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun emptyDescriptionIsRefused() {
        open()
        click(R.id.feedback_reason_2) // Suggestion: straight to the form
        type(R.id.feedback_contact, "me@example.com")
        click(R.id.feedback_submit)
        assertEquals(activity.getString(R.string.feedback_description_empty), ShadowToast.getTextOfLatestToast())
        // Nothing reaches the server and the submit button stays visible, so the user can still
        // correct the form.
        assertTrue(server.received.isEmpty())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.feedback_submit).visibility)
    }

    @Test
    fun failedUploadOffersRetry() {
        // The URL is kept before stopping the server, so the dialog is given an address where
        // nothing listens and the upload fails.
        val unreachable = server.url
        server.stop()
        open(unreachable)
        click(R.id.feedback_reason_2)
        type(R.id.feedback_user_input, "More animals please")
        type(R.id.feedback_contact, "me@example.com")
        click(R.id.feedback_submit)
        // On failure the finish button also appears, but labelled retry. That is why this test
        // waits on visibility rather than on the text that sent() waits for.
        runUntil { finishButton().visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.feedback_submit_failed), ShadowToast.getTextOfLatestToast())
        val retry = finishButton()
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(activity.getString(R.string.feedback_retry), retry.text.toString())
    }

    @Test
    fun leavingAsksForAReason() {
        open()
        click(R.id.feedback_reason_3) // I want to stop using the app
        // The leaving page reuses the reason button ids, so reason_2 here is a leaving reason, and
        // it is sent as "hard".
        click(R.id.feedback_reason_2) // Drawing is too hard
        // The leaving page takes its text in feedback_tips_user_input rather than in
        // feedback_user_input.
        type(R.id.feedback_tips_user_input, "too hard for my kid")
        click(R.id.feedback_submit)
        val sent = sent()
        assertEquals("hard", sent.fields["feedback_type_id"])
        assertEquals("too hard for my kid", sent.fields["feedback_desc"])
    }

    @Test
    fun somethingElseAsksInADialog() {
        open()
        click(R.id.feedback_reason_4) // Something else
        // The something else choice opens a separate dialog, so its fields are looked up there and
        // not in page.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.feedback_user_input).setText("hello")
        dialog.findViewById<View>(R.id.feedback_submit).performClick()
        idle()
        // sent() still polls the finish button in page, so success is shown back on the main
        // feedback dialog.
        val sent = sent()
        assertEquals("other", sent.fields["feedback_type_id"])
        assertEquals("hello", sent.fields["feedback_desc"])
    }
}
