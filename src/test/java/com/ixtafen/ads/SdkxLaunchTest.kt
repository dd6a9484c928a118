/*
 * Starts MainActivity with a remote-config file already in place. It checks that a video ad is
 * available, that the fetched online parameter is readable and that a private static flag on the
 * ad card is true. It then shows a video ad and advances virtual time 16 seconds, expecting one
 * REWARD result, an Adjust revenue entry for the manifest's video unit and an ad_impression event
 * in Firebase Analytics. Last, the app's own picture-unlock video must report a reward too.
 */
package com.ixtafen.ads

import android.os.Looper
import com.adjust.sdk.Adjust
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.Ads
import com.ixtafen.sdkx.SdkX
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.ad.RewardVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** SdkX as MainActivity starts it, its ads and their revenue. */
@RunWith(RobolectricTestRunner::class)
class SdkxLaunchTest {

    /**
     * idleFor runs the main-looper tasks due within the given virtual time; with the default 0 it
     * runs only those already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun launchStartsSdkxAdsAndRevenueReachesAnalytics() {
        // What the remote config service answers this launch's fetch.
        val remote = File.createTempFile("remote-config", ".json").apply { writeText("""{"sdkx_param":"fetched"}""") }
        // Set before MainActivity is built, so the launch's fetch is answered from this file.
        System.setProperty("firebase.remoteconfig.file", remote.path)
        // MainActivity.onCreate: AdSdk.showSplash(this), then Sdkx.launch(this, ...)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(Ads.hasAd(AdType.VIDEO))
        assertEquals("fetched", SdkX.getOnlineParam("sdkx_param"))
        // trackWithYF is private, so it is read by reflection; getBoolean(null) works because the
        // field is static.
        assertTrue(IxtafenAdCard::class.java.getDeclaredField("trackWithYF").apply { isAccessible = true }.getBoolean(null))

        val results = mutableListOf<AdResult>()
        Ads.showAd(AdType.VIDEO) { results += it }
        // Sixteen virtual seconds let delayed ad callbacks run through to the reward result.
        idle(16)
        assertEquals(listOf(AdResult.REWARD), results)
        // The unit is read from the sdkX_videoId meta-data, so the check follows the manifest
        // rather than a fixed id.
        val videoUnit = MetaDataReader(main).read("sdkX_videoId")
        assertTrue(Adjust.getDefaultInstance().trackedAdRevenues.any { it.adRevenueUnit == videoUnit && it.revenue != null })
        assertTrue(FirebaseAnalytics.getInstance(main).loggedEvents.any { it.name == "ad_impression" && it.params.getString("ad_format") == "VIDEO" })

        // the picture unlock of the app's own ad SDK still gets its reward
        val rewards = mutableListOf<Boolean>()
        // true means the ad was shown; the reward arrives later through the callback, after
        // idling.
        assertTrue(RewardVideo.UNLOCK_PIC.showAd { rewards += it })
        idle(16)
        assertEquals(listOf(true), rewards)
    }
}
