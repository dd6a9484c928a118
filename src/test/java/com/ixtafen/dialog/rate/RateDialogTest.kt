package com.ixtafen.dialog.rate

import android.content.Intent
import android.os.Looper
import android.widget.RatingBar
import com.ixtafen.transmit.TransmitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rate prompt, built as MainActivity builds it (threshold 3, cancelable, hand shown). */
@RunWith(RobolectricTestRunner::class)
class RateDialogTest {
    private val activity = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
    private val rated = mutableListOf<Int>()
    private val dialog = RateDialog.Builder().setThreshold(3).setCancelable(true).build(activity, "YOUR_APP_KEY", true)
        .setOnRateListener(object : RateDialog.OnRateListener {
            override fun onRate(level: Int) { rated.add(level) }
        })

    private fun rate(stars: Float) {
        dialog.show()
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        dialog.findViewById<android.view.View>(R.id.btRate).performClick()
        for (i in 0 until 20) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun lowRatingIsOnlyStored() {
        rate(2f)
        assertEquals(listOf(2), rated)
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun highRatingGoesOnToTheStore() {
        rate(5f)
        assertEquals(listOf(5), rated)
        assertFalse(dialog.isShowing)
        val next = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertTrue(next.dataString!!.contains(activity.packageName))
    }

    @Test
    fun noStarChosenReportsNothing() {
        rate(0f)
        assertTrue(rated.isEmpty())
        assertTrue(dialog.isShowing)
    }
}
