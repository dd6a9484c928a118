/*
 * Checks the ad setup done at app start. One test expects the MAX SDK to be initialized, with
 * "max" as its mediation provider, and registered as AdSdk's builder. The other expects that
 * remote switches set to "false" leave the interstitial and reward video unavailable and the
 * bottom banner unplaced. The class setup writes those switches to a temporary JSON file before
 * any test, so they are in place when the app starts.
 */
package com.ixtafen.ad.applovin

import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.applovin.sdk.AppLovinSdk
import com.ixtafen.ad.base.AdSdk
import com.learn.draw.sub.PremiumCheck
import com.learn.draw.sub.ad.BannerAd
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.ad.RewardVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** App.onCreate's AdSdk.init(app, MaxAdPlatform...): the MAX platform and the remote ad switches it reads. */
@RunWith(RobolectricTestRunner::class)
class MaxAdPlatformTest {

    @Test
    fun appStartStartsMax() {
        // Draining the main looper lets the init work posted at start finish before the SDK state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication())
        assertTrue(sdk.isInitialized)
        assertEquals("max", sdk.mediationProvider)
        assertTrue(AdSdk.builder is MaxAdPlatform)
    }

    @Test
    fun remoteSwitchesTurnThePlacementsOff() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AdSdk.showSplash(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // Premium is off, so the ad checks below are not passing merely because ads are disabled
        // for a paying user.
        assertFalse(PremiumCheck())
        // The banner did load, so an empty slot later shows the switch stopping the display, not a
        // failed load.
        assertTrue(AdSdk.builder.banner!!.isLoaded())
        assertFalse(Interstitial.PAGE_SWITCH.showAd(activity, true))
        assertFalse(RewardVideo.UNLOCK_PIC.hasAd())
        val slot = FrameLayout(activity).also { activity.setContentView(it) }
        BannerAd.showBottomBanner(slot)
        // Zero children means showBottomBanner added no view to the slot.
        assertEquals(0, slot.childCount)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun remoteSwitchesOff() {
            // Each switch value is the string "false", not a JSON boolean, and the property below
            // points remote config at this file.
            val config = File.createTempFile("remote", ".json").apply {
                writeText("""{"ew_interstitial_switch":"false","ew_video_switch":"false","ew_banner_switch":"false"}""")
            }
            System.setProperty("firebase.remoteconfig.file", config.path)
        }
    }
}
