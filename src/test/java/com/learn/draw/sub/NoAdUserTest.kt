/*
 * Checks that a subscription turns off both the interstitial and the bottom banner, in one
 * Robolectric test on a bare FragmentActivity. First the splash call loads an interstitial, so
 * there is an ad to lose. Then a subscription purchase is registered and billing starts. The main
 * looper is idled after each step so that queued callbacks run before the assertions read the ad
 * state.
 */
package com.learn.draw.sub

import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.billing.BillingManager
import com.learn.draw.sub.ad.BannerAd
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.export.SubscriptionPlans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PremiumCheck, the no-ad decision App hands to the ad SDK: a subscriber gets no interstitial and no banner. */
@RunWith(RobolectricTestRunner::class)
class NoAdUserTest {

    @Test
    fun subscriberSeesNoInterstitialOrBanner() {
        val looper = shadowOf(Looper.getMainLooper())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AdSdk.showSplash(activity)
        looper.idle()
        // Baseline: without a subscription an ad is loaded, so the false results below come from
        // the purchase.
        assertTrue(Interstitial.PAGE_SWITCH.hasAd())

        // The purchase is registered before BillingManager.init, so it is already present when
        // billing starts.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, "weekly")
        BillingManager.init(activity, SubscriptionPlans.plans, true, null)
        looper.idle()
        assertFalse(Interstitial.PAGE_SWITCH.hasAd())
        assertFalse(Interstitial.PAGE_SWITCH.showAd(activity, true))
        val slot = FrameLayout(activity).also { activity.setContentView(it) }
        BannerAd.showBottomBanner(slot)
        looper.idle()
        // Zero children means the banner call attached no ad view to the slot.
        assertEquals(0, slot.childCount)
    }
}
