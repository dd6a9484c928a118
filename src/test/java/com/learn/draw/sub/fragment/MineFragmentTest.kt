/*
 * Drives MainActivity's mine tab through one saved work and one collected picture, checking each
 * step by the intent started, the list's item count and the repositories. The work is opened three
 * times through ContinuePicDialog: continue and share must start DrawActivity or ShareActivity
 * carrying its id, and delete must empty both the list and WorkRepository. A free picture is then
 * collected from the home library, found on the collected page, opened for colouring and collected
 * again to remove it. Each click is followed by idle() so posted work settles before the next view
 * lookup.
 */
package com.learn.draw.sub.fragment

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.AppStart.tab
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.DeleteConfirmDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mine tab: the works and the collected pictures. (The app's singletons live for a JVM: one test.) */
@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    /**
     * Finds MineFragment by its "mine" tag, then its first child fragment of type T, and returns
     * that child's view; requireView throws if the child has no view, so the mine tab must be
     * selected first.
     */
    private inline fun <reified T : Fragment> page(main: MainActivity): View =
        (main.supportFragmentManager.findFragmentByTag("mine") as MineFragment).childFragmentManager.fragments.first { it is T }.requireView()

    private fun list(page: View) = page.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun worksContinueShareDeleteAndCollectedOpenUncollect() {
        val main = AppStart.main()
        // The work refers to the first picture in PictureRepository and carries one action; the id
        // saveWork returns is what the later intents must carry as "wid".
        val wid = WorkRepository().saveWork(Work().also {
            it.picId = PictureRepository().findPics()[0].id; it.thumbnail = "/none.png"; it.preview = "/none.png"; it.firstImage = "/none1"; it.secondImage = "/none2"
            // 0xff000000 is opaque black as an ARGB value; it is a Long literal in Kotlin, so
            // toInt() is needed to pass it as an Int.
            it.setData(arrayListOf(Action(0xff000000.toInt(), 3)))
        })
        // Index 2 selects the tab that hosts the mine fragment, which page() needs in order to
        // find its children.
        tab(main, 2)
        val works = page<WorksFragment>(main)
        // Clicks the first work cell, waits, then presses the given button in the
        // ContinuePicDialog that click opened; the single work stays first until it is deleted.
        fun choose(id: Int) {
            cells(list(works))[0].performClick()
            idle()
            AppStart.dialog<ContinuePicDialog>().findViewById<View>(id).performClick()
            idle()
        }
        choose(R.id.continue_)
        // The -1 default makes a missing "wid" extra fail the comparison rather than pass.
        AppStart.opened(main).let { assertEquals(DrawActivity::class.java.name, it.component!!.className); assertEquals(wid, it.getLongExtra("wid", -1)) }
        choose(R.id.share)
        AppStart.opened(main).let { assertEquals(ShareActivity::class.java.name, it.component!!.className); assertEquals(wid, it.getLongExtra("wid", -1)) }
        choose(R.id.delete)
        assertEquals(1, list(works).adapter!!.itemCount)   // asked first
        // Only confirming in DeleteConfirmDialog removes the work, and the removal is then checked
        // in the adapter, the empty view and the database.
        AppStart.dialog<DeleteConfirmDialog>().findViewById<View>(R.id.delete).performClick()
        idle()
        assertEquals(0, list(works).adapter!!.itemCount)
        assertEquals(View.VISIBLE, works.findViewById<View>(R.id.nothing).visibility)
        assertTrue(WorkRepository().listWorksByUpdateTime().isEmpty())

        // A picture collected on Home joins Collected, which opens it and un-collects it.
        val free = PictureRepository().findPics().indexOfFirst { it.isFree }
        val pic = PictureRepository().findPics()[free]
        tab(main, 0)
        // The free picture's index in findPics is used as its cell index, so the home library must
        // list pictures in findPics order for this to click the intended one.
        cells(main.findViewById(R.id.recycler_library), position = 8)[free].performClick()
        idle()
        // The dialog is dismissed after collect, before the tab switch.
        AppStart.dialog<NewPicDialog>().apply { findViewById<View>(R.id.collect).performClick(); dismiss() }
        idle()
        tab(main, 2)
        val collected = page<CollectedFragment>(main)
        // One cell means collecting added this picture and nothing was collected before, which the
        // final empty check also relies on.
        assertEquals(1, list(collected).adapter!!.itemCount)

        cells(list(collected))[0].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.coloring).performClick()
        // Colouring from a collected picture passes the picture id as "pid", not a work id.
        AppStart.opened(main).let { assertEquals(DrawActivity::class.java.name, it.component!!.className); assertEquals(pic.id, it.getLongExtra("pid", -1)) }
        cells(list(collected))[0].performClick()
        idle()
        // Pressing collect on a picture already collected takes it off again, so both the list and
        // getFavoritePictures end up empty.
        AppStart.dialog<NewPicDialog>().apply { findViewById<View>(R.id.collect).performClick(); dismiss() }
        idle()
        assertEquals(0, list(collected).adapter!!.itemCount)
        assertEquals(View.VISIBLE, collected.findViewById<View>(R.id.nothing).visibility)
        assertTrue(PictureRepository().getFavoritePictures().isEmpty())
    }
}
