package com.learn.draw.sub.fragment

import android.view.View
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.SubjectActivity
import com.learn.draw.sub.activity.SubjectListActivity
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gallery tab, filled from the seeded database. (The app's singletons live for a JVM: one test.) */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Test
    fun listsFromTheSeedOpenPicturesSubjectsAndTheSubjectList() {
        val main = AppStart.main()
        val grid = main.findViewById<PicRecyclerView>(R.id.recycler_library)
        val pics = PictureRepository().findPics()
        val chosen = PictureRepository().findChosenPics()
        assertEquals(3, grid.mBannerPager!!.adapter!!.itemCount)
        assertEquals(chosen.size, grid.chosenRecyclerView!!.adapter!!.itemCount)
        assertEquals(8 + pics.size, grid.mAdapter!!.itemCount)   // 8 header rows, then the pictures

        // A free picture opens the new-picture dialog, whose choices start drawing it.
        val free = pics.indexOfFirst { it.isFree }
        cells(grid, position = 8)[free].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.coloring).performClick()
        AppStart.opened(main).let {
            assertEquals(DrawActivity::class.java.name, it.component!!.className)
            assertEquals(pics[free].id, it.getLongExtra("pid", -1))
            assertEquals(2, it.getIntExtra("mode", -1))
        }
        // The chosen carousel opens its pictures the same way.
        cells(grid.chosenRecyclerView!!)[0].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.normal_paint_btn).performClick()
        AppStart.opened(main).let { assertEquals(chosen[0].id, it.getLongExtra("pid", -1)); assertEquals(0, it.getIntExtra("mode", -1)) }

        // A locked picture offers the unlock; a picture with a work offers to continue it.
        cells(grid, position = 8)[pics.indexOfFirst { !it.isFree && !it.isUnlocked }].performClick()
        idle()
        AppStart.dialog<AdUnlockDialog>().dismiss()
        val wid = WorkRepository().saveWork(Work().also { it.picId = pics[free].id; it.preview = "/none.png"; it.thumbnail = "/none.png" })
        cells(grid, position = 8)[free].performClick()
        idle()
        AppStart.dialog<ContinuePicDialog>().findViewById<View>(R.id.continue_).performClick()
        AppStart.opened(main).let { assertEquals(DrawActivity::class.java.name, it.component!!.className); assertEquals(wid, it.getLongExtra("wid", -1)) }

        // A banner subject opens its page; "More" opens the subject list.
        cells(grid.mBannerPager!!.also { grid.scrollToPosition(0); idle() })[0].performClick()
        AppStart.opened(main).let {
            assertEquals(SubjectActivity::class.java.name, it.component!!.className)
            assertEquals(SubjectRepository().findBannerSubjects()[0].id, it.getLongExtra("sId", -1))
        }
        // The row under "Subjects" lists the subjects past the banner's; a tile opens its page.
        val row = SubjectRepository().findSubjects()
        assertEquals(listOf(2, 1), row.map { it.num })
        assertEquals(row.size, grid.mSubjectsView!!.adapter!!.itemCount)
        cells(grid.mSubjectsView!!)[1].performClick()
        AppStart.opened(main).let {
            assertEquals(SubjectActivity::class.java.name, it.component!!.className)
            assertEquals(row[1].id, it.getLongExtra("sId", -1))
        }
        cells(grid, R.id.subject_more, position = 1)[0].performClick()
        assertEquals(SubjectListActivity::class.java.name, AppStart.opened(main).component!!.className)
    }
}
