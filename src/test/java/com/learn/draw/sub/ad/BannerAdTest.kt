/*
 * Puts the bottom banner into a bare FrameLayout that is an activity's whole content and checks
 * when it gets attached. AdSdk.showSplash must have been given an activity before the banner
 * appears. A request made earlier is held and honoured once showSplash runs.
 */
package com.learn.draw.sub.ad

import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.ixtafen.ad.base.AdSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The banner at the bottom of the drawing screen. */
@RunWith(RobolectricTestRunner::class)
class BannerAdTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screenWithSlot(): Pair<FragmentActivity, FrameLayout> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        return activity to FrameLayout(activity).also { activity.setContentView(it) }
    }

    @Test
    fun bottomBannerShownAndHidden() {
        val (activity, slot) = screenWithSlot()
        AdSdk.showSplash(activity)
        BannerAd.showBottomBanner(slot)
        idle()
        assertEquals(1, slot.childCount)
        // The banner sits at the bottom of the slot with the height AdSdk.builder measures for
        // this activity.
        val params = slot.getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(AdSdk.builder.measureBannerHeight(activity), params.height)
        BannerAd.hideBanner(slot)
        assertEquals(0, slot.childCount)
    }

    @Test
    fun bannerAskedBeforeTheFirstScreenWaitsForIt() {
        val (activity, slot) = screenWithSlot()
        BannerAd.showBottomBanner(slot)
        idle()
        // Nothing is added before showSplash; the same earlier request fills the slot after it.
        assertEquals(0, slot.childCount)
        AdSdk.showSplash(activity)
        idle()
        assertEquals(1, slot.childCount)
    }
}
