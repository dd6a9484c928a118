/*
 * Checks the rewarded unlock placement once MainActivity has started and loaded it. The callback
 * gets true only after the video plays through, and dismissing its dialog early gives false. A
 * second request while one is playing is refused.
 */
package com.learn.draw.sub.ad

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.learn.draw.sub.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The rewarded unlock of a picture: the button state, the reward after a full view, none after an early close. */
@RunWith(RobolectricTestRunner::class)
class RewardVideoTest {

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun mainScreen(): FragmentActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun fullViewUnlocks() {
        // Before any activity has started, nothing has loaded yet.
        assertFalse(RewardVideo.UNLOCK_PIC.hasAd())
        mainScreen()
        assertTrue(RewardVideo.UNLOCK_PIC.hasAd())
        val rewards = mutableListOf<Boolean>()
        assertTrue(RewardVideo.UNLOCK_PIC.showAd { rewards += it })
        // Sixteen seconds of looper time lets the video run to its end and close.
        idle(16)
        assertEquals(listOf(true), rewards)
    }

    @Test
    fun earlyCloseGivesNoReward() {
        mainScreen()
        val rewards = mutableListOf<Boolean>()
        assertTrue(RewardVideo.UNLOCK_PIC.showAd { rewards += it })
        val adWindow = ShadowDialog.getLatestDialog()
        // Three seconds in, the ad is still playing, so the second request below meets a running
        // one.
        idle(3)
        // a second ask while one plays is refused
        assertFalse(RewardVideo.UNLOCK_PIC.showAd { rewards += it })
        adWindow.dismiss()
        idle(20)
        assertEquals(listOf(false), rewards)
    }
}
