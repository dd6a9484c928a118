package com.learn.draw.sub.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PrefUtil
import com.ixtafen.policy.dialog.PolicyDialog
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.AppStart.tab
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.ResetColorDialog
import com.learn.draw.sub.dialog.SettingsDialog
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.fragment.HomeFragment
import com.learn.draw.sub.fragment.MineFragment
import com.learn.draw.sub.fragment.TrainAiFragment
import com.learn.draw.sub.fragment.WorksFragment
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The home container: first-run policy, tabs, drawer, back, a dialog code and a result it handles.
 * (The app's singletons live for a JVM, so one process's jobs are one test.)
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun frames(main: MainActivity) = repeat(10) { AppStart.draw(main.window.decorView); idle(100) }

    @Test
    fun policyTabsDrawerBackSettingsAndSavedWorkResult() {
        val main = AppStart.main(agree = false)
        AppStart.dialog<PolicyDialog>().findViewById<View>(R.id.ew_policy_agree).performClick()
        assertTrue(PrefUtil.getBoolean(main, "acceptPolicy", false))

        // Tabs, the training description on the first visit of the training tab only.
        val fragments = main.supportFragmentManager
        assertTrue(fragments.findFragmentByTag("library")!!.isVisible && fragments.findFragmentByTag("library") is HomeFragment)
        tab(main, 1)
        assertTrue(fragments.findFragmentByTag("training")!!.isVisible && fragments.findFragmentByTag("training") is TrainAiFragment)
        AppStart.dialog<TrainingDescDialog>().dismiss()
        tab(main, 2)
        assertTrue(fragments.findFragmentByTag("mine")!!.isVisible && fragments.findFragmentByTag("mine") is MineFragment)
        tab(main, 1)
        tab(main, 0)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is TrainingDescDialog })
        assertTrue(fragments.findFragmentByTag("library")!!.isVisible && !fragments.findFragmentByTag("mine")!!.isVisible)

        // Home's menu button opens the drawer; back closes it, then a first back only warns
        // (a second one within 2 s ends the process, not tried here).
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        fragments.findFragmentByTag("library")!!.requireView().findViewById<View>(R.id.menu_nav).performClick()
        frames(main)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        main.onBackPressed()
        frames(main)
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT))
        assertNull(ShadowToast.getLatestToast())
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        // Drawer "reset" asks first; its confirm sends code 23, on which Main shows the settings.
        fragments.findFragmentById(R.id.drawer)!!.requireView().findViewById<View>(R.id.menu_reset).performClick()
        idle()
        AppStart.dialog<ResetColorDialog>().findViewById<View>(R.id.reset_confirm).performClick()
        idle()
        AppStart.dialog<SettingsDialog>().apply { assertTrue(isShowing); dismiss() }

        // DrawActivity returns the saved work's id: the Works list shows it.
        val pics = PictureRepository().findPics()
        AppStart.cells(main.findViewById(R.id.recycler_library), position = 8)[pics.indexOfFirst { it.isFree }].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.coloring).performClick()
        val draw = shadowOf(main).nextStartedActivityForResult
        val pid = draw.intent.getLongExtra("pid", -1)
        tab(main, 2)   // Mine shown when it comes back (as after Works' "new")
        val works = (fragments.findFragmentByTag("mine") as MineFragment).childFragmentManager.fragments.first { it is WorksFragment }.requireView()
        val list = works.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(0, list.adapter!!.itemCount)
        val wid = WorkRepository().saveWork(Work().also {
            it.picId = pid; it.updateTime = System.currentTimeMillis(); it.thumbnail = "/none.png"; it.preview = "/none.png"; it.firstImage = "/none1"; it.secondImage = "/none2"
            it.setData(arrayListOf(Action(0xff000000.toInt(), 3)))
        })
        // As TransmitActivity.finish sends it: the flags as result code and "sendCode", the values beside.
        val flags = 256 or 512 or (1 shl 29)
        shadowOf(main).receiveResult(draw.intent, flags, Intent().putExtra("sendCode", flags).putExtra("wid", wid).putExtra("pid", pid))
        idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.visibility)

        // The policy is asked on the first run only.
        Robolectric.buildActivity(MainActivity::class.java, Intent(main, MainActivity::class.java)).setup()
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PolicyDialog })
    }
}
