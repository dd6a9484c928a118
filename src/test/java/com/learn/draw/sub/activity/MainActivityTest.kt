package com.learn.draw.sub.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PrefUtil
import com.ixtafen.policy.dialog.PolicyDialog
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
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.FragmentTabHost
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home container: tabs, drawer, back, first-run policy, the dialog codes and results it handles. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun tab(main: MainActivity, index: Int) {
        main.findViewById<FragmentTabHost>(android.R.id.tabhost).tabWidget.getChildTabViewAt(index).performClick()
        AppStart.idle()
    }

    @Test
    fun threeTabsSwitchAndHomeMenuOpensTheDrawerThatBackCloses() {
        val main = AppStart.main()
        val fragments = main.supportFragmentManager
        assertTrue(fragments.findFragmentByTag("library") is HomeFragment)
        tab(main, 1)
        assertTrue(fragments.findFragmentByTag("training")!!.isVisible && fragments.findFragmentByTag("training") is TrainAiFragment)
        AppStart.dialog<TrainingDescDialog>().dismiss()   // shown on the first visit only
        tab(main, 2)
        assertTrue(fragments.findFragmentByTag("mine")!!.isVisible && fragments.findFragmentByTag("mine") is MineFragment)
        tab(main, 1)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is TrainingDescDialog })
        tab(main, 0)
        val home = fragments.findFragmentByTag("library")!!
        assertTrue(home.isVisible && !fragments.findFragmentByTag("mine")!!.isVisible)

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        home.requireView().findViewById<View>(R.id.menu_nav).performClick()
        repeat(10) { AppStart.draw(main.window.decorView); AppStart.idle(100) }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        main.onBackPressed()
        repeat(10) { AppStart.draw(main.window.decorView); AppStart.idle(100) }
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT))
        assertEquals(null, ShadowToast.getLatestToast())
        // A first back press only warns (a second one within 2 s ends the process, not tried here).
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun policyDialogOnFirstRunOnly() {
        val main = AppStart.main(agree = false)
        val policy = AppStart.dialog<PolicyDialog>()
        assertTrue(policy.isShowing)
        policy.findViewById<View>(R.id.ew_policy_agree).performClick()
        assertTrue(PrefUtil.getBoolean(main, "acceptPolicy", false))
        Robolectric.buildActivity(MainActivity::class.java, Intent(main, MainActivity::class.java)).setup()
        AppStart.idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PolicyDialog })
    }

    /** Drawer "reset" asks first; its confirm sends code 23, on which Main shows the settings. */
    @Test
    fun resetConfirmCodeOpensSettings() {
        val main = AppStart.main()
        main.supportFragmentManager.findFragmentById(R.id.drawer)!!.requireView().findViewById<View>(R.id.menu_reset).performClick()
        AppStart.idle()
        AppStart.dialog<ResetColorDialog>().findViewById<View>(R.id.reset_confirm).performClick()
        AppStart.idle()
        assertTrue(AppStart.dialog<SettingsDialog>().isShowing)
    }

    /** DrawActivity, opened from Home, returns the saved work's id: the Works list gets it on top. */
    @Test
    fun savedWorkResultRefreshesWorks() {
        val main = AppStart.main()
        tab(main, 2)
        tab(main, 0)
        val grid = main.findViewById<RecyclerView>(R.id.recycler_library)
        AppStart.cells(grid, position = 8)[2].performClick()   // the third picture, a free one
        AppStart.idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.coloring).performClick()
        val draw = shadowOf(main).nextStartedActivityForResult
        val pid = draw.intent.getLongExtra("pid", -1)
        val wid = WorkRepository().saveWork(Work().also {
            it.picId = pid; it.updateTime = System.currentTimeMillis(); it.thumbnail = "/none.png"; it.preview = "/none.png"
            it.setData(arrayListOf(Action(0xff000000.toInt(), 3)))
        })
        // As TransmitActivity.finish sends it: the flags as result code and "sendCode", the values beside.
        val flags = 256 or 512 or (1 shl 29)
        shadowOf(main).receiveResult(draw.intent, flags, Intent().putExtra("sendCode", flags).putExtra("wid", wid).putExtra("pid", pid))
        AppStart.idle()
        val mine = main.supportFragmentManager.findFragmentByTag("mine") as MineFragment
        val works = mine.childFragmentManager.fragments.first { it is WorksFragment }.requireView()
        assertEquals(1, works.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(View.VISIBLE, works.findViewById<View>(R.id.recycler_view).visibility)
    }
}
