/*
 * Setup accepts the policy and starts MainActivity, which launches the transmit screen for a
 * result. That screen sets flag 16384, finishes and has its result fed back, after which
 * MainActivity must show a RateDialog. One test taps the second star and expects two of five stars
 * lit in the on colour, saving a screenshot. Two stars are stored and close the dialog with
 * nothing opened. Five stars are stored and open the market page, and zero stars change nothing
 * and keep the dialog up.
 */
package com.ixtafen.dialog.rate

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import app.prefs.PrefUtil
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The rate prompt MainActivity shows when the drawing screen comes back with the rate flag (16384). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RateDialogTest {
    private lateinit var main: MainActivity
    private lateinit var dialog: RateDialog

    @Before
    fun drawingComesBackWithTheRateFlag() {
        // Stored before MainActivity is built, so the start runs with the policy already accepted.
        PrefUtil.putBoolean(RuntimeEnvironment.getApplication(), "acceptPolicy", true)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.launchActivity(TransmitActivity::class.java)
        // The started intent is kept, so receiveResult below matches the pending request.
        val launched = shadowOf(main).nextStartedActivityForResult.intent
        // the drawing screen's part, as DrawActivity.checkRateDialog marks it
        val draw = Robolectric.buildActivity(TransmitActivity::class.java, launched).setup().get()
        draw.addSendFlag(16384, true)
        draw.finish()
        // Handing back the finished screen's result code and intent runs MainActivity's result
        // handling; idling lets the dialog appear.
        shadowOf(main).receiveResult(launched, shadowOf(draw).resultCode, shadowOf(draw).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // Clears activities started so far, so later nextStartedActivity checks see only what the
        // rating causes.
        shadowOf(main).clearNextStartedActivities()
        dialog = ShadowDialog.getLatestDialog() as RateDialog
        assertTrue(dialog.isShowing)
    }

    private fun rate(stars: Float) {
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        dialog.findViewById<View>(R.id.btRate).performClick()
        // the in-app review answers on its own threads
        for (i in 0 until 20) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun storedStars() = PrefUtil.getInt(main, "rateStarCount", 0)

    /** A picture of [view] as it draws itself. */
    private fun shot(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun tappingTheSecondStarLightsTwoOfFive() {
        val bar = dialog.findViewById<RatingBar>(R.id.ratingBar)
        // Each star gets a fifth of the content width: a 300 px bar with 10 px padding on each
        // side gives 56 px stars, and x = 10 + 56 × 1.5 = 94, the middle of the second star.
        val starWidth = (bar.width - bar.paddingLeft - bar.paddingRight) / 5f
        val x = bar.paddingLeft + starWidth * 1.5f
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN and UP at the same point and time make a tap in the middle of the second star.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2f, bar.rating)
        File("target/screens").mkdirs()
        File("target/screens/rate-prompt-2-stars.png").outputStream().use { shot(dialog.window!!.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The middle of each star: lit in the "on" colour, the others in the "off" colour.
        val pixels = shot(bar).let { b -> (0 until 5).map { b.getPixel((bar.paddingLeft + starWidth * (it + 0.5f)).toInt(), bar.height / 2) } }
        val on = main.getColor(R.color.ixtafen_lib_rate_on)
        val off = main.getColor(R.color.ixtafen_lib_rate_off)
        // The first two star centres must be in the on colour and the last three in the off
        // colour.
        assertEquals(listOf(on, on, off, off, off), pixels)
    }

    @Test
    fun lowRatingIsOnlyStored() {
        rate(2f)
        assertEquals(2, storedStars())
        assertFalse(dialog.isShowing)
        // A low rating is only stored: no activity is started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun highRatingGoesOnToTheStoreWithoutPlayReview() {
        rate(5f)
        assertEquals(5, storedStars())
        assertFalse(dialog.isShowing)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + main.packageName, store.dataString)
    }

    @Test
    fun noStarChosenReportsNothing() {
        val before = storedStars()
        // With no star chosen, Rate stores nothing and leaves the dialog open for another try.
        rate(0f)
        assertEquals(before, storedStars())
        assertTrue(dialog.isShowing)
    }
}
