/*
 * Runs the app with the debugger console switched on through an overridden system property,
 * starting from AppStart.main, which accepts the first-run consent. It then turns on the
 * ad-skipping switch from the debugger's ad-platform entry and opens a locked picture's unlock
 * dialog twice. Each time, the simulated rewarded ad must be an AlertDialog shown over the main
 * screen. Only its positive button unlocks the picture.
 */
package com.learn.draw.sub.ad

import android.content.ContextWrapper
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.prefs.PrefUtil
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.repository.PictureRepository
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

/** With the debug console on: the first-run consent, and the "skip ads" row's simulated rewarded ad. */
@RunWith(RobolectricTestRunner::class)
class SkipAdsTest {
    companion object {
        /**
         * Set once before the class, so the override is in place before AppStart starts the app.
         */
        @JvmStatic
        @BeforeClass
        fun enableDebugger() = ShadowSystemProperties.override("debug.ixtafen.debugger", "true")
    }

    @Test
    fun watchVideoShowsTheSimulatedAdOverTheScreenAndOnlyItsCloseUnlocks() {
        // AppStart.main taps Agree on the consent.
        val main = AppStart.main()
        assertTrue(PrefUtil.getBoolean(main, "acceptPolicy", false))
        // The policy entry must hold a switch item with exactly this label.
        assertTrue(DebuggerRegistry.findItem("app_policy")!!.any { it is BoolItem && it.content == "实名认证日志开关" })

        (DebuggerRegistry.findItem("app_ad_platform")!![0] as BoolItem).onCheckedChanged(SwitchCompat(main), true)
        // Calling the first ad-platform item's change handler with true, as the line above does,
        // turns skipAds on without a visible switch.
        assertTrue(AdSdk.skipAds)
        val pics = PictureRepository().findPics()
        val locked = pics.indexOfFirst { !it.isFree && !it.isUnlocked }
        // The negative button runs first, so the picture is still locked for the positive round.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            cells(main.findViewById(R.id.recycler_library), position = 8 + locked)[0].performClick()
            idle()
            AppStart.dialog<AdUnlockDialog>().findViewById<View>(R.id.ad_unlock_btn).performClick()
            idle()
            val ad = AppStart.dialog<AlertDialog>()
            assertTrue(ad.isShowing)
            // Walking the ContextWrapper chain from the dialog's context must reach the main
            // activity, which ties the ad window to that screen.
            assertTrue(generateSequence(ad.context) { (it as? ContextWrapper)?.baseContext }.any { it === main })
            ad.getButton(button).performClick()
            idle()
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, PictureRepository().findPics()[locked].isUnlocked)
        }
        // After the positive round, no ad dialog is left open.
        assertFalse(AppStart.dialog<AlertDialog>().isShowing)
    }
}
