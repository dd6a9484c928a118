/*
 * Checks the ad placements after their first load failed. MainActivity starts with the nofill
 * system property set, so the loads made during startup find nothing. The property is then cleared
 * so later loads can fill.
 */
package com.learn.draw.sub.ad

import android.os.Looper
import com.learn.draw.sub.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A failed load: the placements answer "no ad" and call nobody back, until the retry fills them. */
@RunWith(RobolectricTestRunner::class)
class AdLoadFailureTest {

    @Test
    fun failedLoadReportsNoAdUntilTheRetryFills() {
        val looper = shadowOf(Looper.getMainLooper())
        System.setProperty("applovin.standin.nofill", "true")
        val activity = try {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { looper.idle() }
        } finally {
            // Cleared in finally so the property can't outlive this build even if setup throws,
            // and so the retry runs without it.
            System.clearProperty("applovin.standin.nofill")
        }
        val results = mutableListOf<Boolean>()
        assertFalse(Interstitial.PAGE_SWITCH.showAd(activity, true) { results += it })
        assertFalse(RewardVideo.UNLOCK_PIC.hasAd())
        assertFalse(RewardVideo.UNLOCK_PIC.showAd { results += it })
        // Nine seconds of looper time lets the retry run; results staying empty shows no refused
        // show ever invoked its callback.
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals(emptyList<Boolean>(), results)
        assertTrue(Interstitial.PAGE_SWITCH.hasAd(false))
        assertTrue(RewardVideo.UNLOCK_PIC.hasAd())
    }
}
