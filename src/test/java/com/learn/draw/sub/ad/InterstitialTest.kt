/*
 * Checks the page-switch interstitial's frequency cap, read from remote config. Before any test, a
 * system property points to a temporary JSON file with a 2 s limit. MainActivity is then started
 * so AdSdk gets an activity and loads.
 */
package com.learn.draw.sub.ad

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.learn.draw.sub.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The page-switch interstitial as Main, Subject and Draw call it, after the App has started. */
@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** MainActivity hands itself to AdSdk.showSplash as it starts. */
    private fun mainScreen(): FragmentActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun pageSwitchShowsOncePerRemoteInterval() {
        val activity = mainScreen()
        val closed = mutableListOf<Boolean>()
        assertTrue(Interstitial.PAGE_SWITCH.showAd(activity, true) { closed += it })
        // Six seconds of looper time lets the ad run until it closes, which calls back once with
        // true.
        idle(6)
        assertEquals(listOf(true), closed)
        // loaded again, but the remote interval (2 s) runs from the close
        assertTrue(Interstitial.PAGE_SWITCH.hasAd(false))
        assertFalse(Interstitial.PAGE_SWITCH.showAd(activity, true))
        // A real-time sleep of 2.1 s, just past the 2 s limit and not looper time, is what lets
        // the next show through.
        Thread.sleep(2100)
        assertTrue(Interstitial.PAGE_SWITCH.showAd(activity, true))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun remoteInterval() {
            val config = File.createTempFile("remote", ".json").apply { writeText("""{"ew_interstitial_time_limited":"2"}""") }
            System.setProperty("firebase.remoteconfig.file", config.path)
        }
    }
}
