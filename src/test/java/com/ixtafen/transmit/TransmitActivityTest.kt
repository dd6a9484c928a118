/*
 * Exercises TransmitActivity's handoff between screens. Values registered with addSend...Extra and
 * bits set with addSendFlag go out with launchActivity, and the next screen reads them through
 * getIncoming... and hasSendFlag. A screen that sends a result passes its own values back to the
 * caller. Each step builds a real activity from the intent the previous screen started, and
 * results are fed back with receiveResult. The tests also cover a plain finish, forwarding over a
 * second hop, the repeated-launch guard, and flags delivered through a new intent.
 */
package com.ixtafen.transmit

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Extras and flag bits passed between the screens that extend TransmitActivity, and the results back. */
@RunWith(RobolectricTestRunner::class)
class TransmitActivityTest {

    private fun screen(intent: Intent? = null): ActivityController<TransmitActivity> =
        Robolectric.buildActivity(TransmitActivity::class.java, intent).setup()

    /** The intent the screen launched, and the next screen started with it. */
    private fun next(from: TransmitActivity): Pair<Intent, TransmitActivity> {
        // nextStartedActivityForResult removes the recorded start, so each launch can be taken
        // only once.
        val started = shadowOf(from).nextStartedActivityForResult.intent
        return started to screen(started).get()
    }

    private fun returnResult(to: TransmitActivity, launched: Intent, from: TransmitActivity) =
        shadowOf(to).receiveResult(launched, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    @Test
    fun extrasGoToTheNextScreenAndTheResultComesBack() {
        val main = screen().get()
        main.addSendLongExtra("wid", 7L)
        // 128 and 64 are separate bits, so both can be set and tested independently.
        main.addSendFlag(128)
        main.launchActivity(TransmitActivity::class.java)
        val (launched, share) = next(main)
        assertEquals(7L, share.getIncomingLong("wid"))
        assertTrue(share.hasSendFlag(128))
        share.addSendLongExtra("tid", 9L)
        share.addSendFlag(64)
        share.sendResultAndFinish()
        returnResult(main, launched, share)
        // The result's values become the caller's incoming values, so main reads tid as if it had
        // been launched with it.
        assertEquals(9L, main.getIncomingLong("tid"))
        assertTrue(main.hasSendFlag(64))
    }

    @Test
    fun backWithAPendingFlagSendsIt() {
        // as DrawActivity marks the rate prompt (16384) and the user goes back to MainActivity
        val main = screen().get()
        main.launchActivity(TransmitActivity::class.java)
        val (launched, draw) = next(main)
        // With true, the flag is sent when the screen is left by back, not only through
        // sendResultAndFinish.
        draw.addSendFlag(16384, true)
        draw.onBackPressed()
        returnResult(main, launched, draw)
        assertTrue(main.hasSendFlag(16384))
    }

    @Test
    fun plainFinishSendsNothing() {
        val main = screen().get()
        main.addSendLongExtra("wid", 7L)
        main.launchActivity(TransmitActivity::class.java)
        val (launched, share) = next(main)
        share.finish()
        // A plain finish leaves RESULT_CANCELED with no data. main only sent wid and never
        // received it, so nothing comes back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).resultCode)
        returnResult(main, launched, share)
        assertNull(main.getIncomingLong("wid"))
    }

    @Test
    fun onlyRegisteredExtrasAreCarriedOnward() {
        val list = screen().get()
        // The true argument registers sid to be carried onward. page is added without it, so
        // subject does not pass it on to draw.
        list.addSendLongExtra("sid", 3L, true)
        list.addSendIntExtra("page", 2)
        list.launchActivity(TransmitActivity::class.java)
        val (_, subject) = next(list)
        subject.launchActivity(TransmitActivity::class.java)
        val (_, draw) = next(subject)
        assertEquals(3L, draw.getIncomingLong("sid"))
        assertNull(draw.getIncomingInt("page"))
    }

    @Test
    fun aSecondLaunchWithinASecondIsDroppedUntilTheScreenComesBack() {
        val main = screen().get()
        main.launchActivity(TransmitActivity::class.java)
        val (launched, share) = next(main)
        // This launch comes right after the first, inside the one-second window, so no start is
        // recorded.
        main.launchActivity(TransmitActivity::class.java)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        share.finish()
        returnResult(main, launched, share)
        // Once the result has come back, the screen can launch again at once.
        main.launchActivity(TransmitActivity::class.java)
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun aRunningScreenReceivesFlagsThroughNewIntent() {
        // as DrawActivity returns to MainActivity with launchSingleActivity
        val main = screen()
        main.get().launchActivity(TransmitActivity::class.java)
        val (_, draw) = next(main.get())
        draw.addSendFlag(16384)
        draw.launchSingleActivity(TransmitActivity::class.java, false)
        // The started intent is delivered to the running main as a new intent, instead of building
        // another screen.
        main.newIntent(shadowOf(draw).nextStartedActivity)
        assertTrue(main.get().hasSendFlag(16384))
        // 64 was never set on this path, so only the flag actually sent arrives.
        assertFalse(main.get().hasSendFlag(64))
    }
}
