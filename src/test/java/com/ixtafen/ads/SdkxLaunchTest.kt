package com.ixtafen.ads

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.Adjust
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.Ads
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx_java.Sdkx
import com.learn.draw.sub.ad.RewardVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** SdkX as MainActivity starts it (AdSdk.showSplash, then Sdkx.launch), its ads and their revenue. */
@RunWith(RobolectricTestRunner::class)
class SdkxLaunchTest {

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun launchStartsSdkxAdsAndRevenueReachesAnalytics() {
        val main = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AdSdk.showSplash(main)
        val launched = mutableListOf<Pair<LaunchAction, Boolean?>>()
        Sdkx.launch(main, arrayListOf()) { action, done -> launched += action to done }
        idle()
        assertEquals(listOf(LaunchAction.CHECK_GAME_TIME to true), launched)
        assertTrue(Ads.hasAd(AdType.VIDEO))

        val results = mutableListOf<AdResult>()
        Ads.showAd(AdType.VIDEO) { results += it }
        idle(16)
        assertEquals(listOf(AdResult.REWARD), results)
        val videoUnit = MetaDataReader(main).read("sdkX_videoId")
        assertTrue(Adjust.getDefaultInstance().trackedAdRevenues.any { it.adRevenueUnit == videoUnit && it.revenue != null })
        assertTrue(FirebaseAnalytics.getInstance(main).loggedEvents.any { it.name == "ad_impression" && it.params.getString("ad_format") == "VIDEO" })

        // the picture unlock of the app's own ad SDK still gets its reward
        val rewards = mutableListOf<Boolean>()
        assertTrue(RewardVideo.UNLOCK_PIC.showAd { rewards += it })
        idle(16)
        assertEquals(listOf(true), rewards)
    }
}
