package com.learn.draw.sub.fragment

import android.view.View
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.AppStart.started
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

/** The gallery tab, filled from the seeded database. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private fun grid() = AppStart.main().findViewById<PicRecyclerView>(R.id.recycler_library)

    @Test
    fun bannerChosenAndGridShowTheSeededRows() {
        val grid = grid()
        assertEquals(2, grid.mBannerPager!!.adapter!!.itemCount)
        assertEquals(2, grid.chosenRecyclerView!!.adapter!!.itemCount)
        assertEquals(8 + 6, grid.mAdapter!!.itemCount)   // 8 header rows, then the 6 pictures
        assertEquals(6, cells(grid, position = 8).size)
    }

    @Test
    fun pictureTapOpensItsDialogAndNewStartsDrawingIt() {
        val grid = grid()
        val pics = PictureRepository().findPics()
        cells(grid, position = 8)[2].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.coloring).performClick()
        val draw = started()!!
        assertEquals(DrawActivity::class.java.name, draw.component!!.className)
        assertEquals(pics[2].id, draw.getLongExtra("pid", -1))
        assertEquals(2, draw.getIntExtra("mode", -1))

        // The chosen carousel opens its pictures the same way.
        idle(1100)
        cells(grid.chosenRecyclerView!!)[0].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(R.id.normal_paint_btn).performClick()
        val chosen = started()!!
        assertEquals(PictureRepository().findChosenPics()[0].id, chosen.getLongExtra("pid", -1))
        assertEquals(0, chosen.getIntExtra("mode", -1))
    }

    @Test
    fun subjectOpensItsPageAndMoreOpensTheSubjectList() {
        val grid = grid()
        cells(grid.mBannerPager!!)[1].performClick()
        val subject = started()!!
        assertEquals(SubjectActivity::class.java.name, subject.component!!.className)
        assertEquals(SubjectRepository().findBannerSubjects()[1].id, subject.getLongExtra("sId", -1))
        idle(1100)
        cells(grid, R.id.subject_more)[0].performClick()
        assertEquals(SubjectListActivity::class.java.name, started()!!.component!!.className)
    }

    /** Which dialog a picture opens: locked ones offer the unlock, drawn ones the continue. */
    @Test
    fun lockedPictureOffersUnlockAndDrawnPictureOffersContinue() {
        val grid = grid()
        val pics = PictureRepository().findPics()
        cells(grid, position = 8)[0].performClick()
        idle()
        AppStart.dialog<AdUnlockDialog>().dismiss()
        val wid = WorkRepository().saveWork(Work().also { it.picId = pics[3].id; it.preview = "/none.png"; it.thumbnail = "/none.png" })
        cells(grid, position = 8)[3].performClick()
        idle()
        AppStart.dialog<ContinuePicDialog>().findViewById<View>(R.id.continue_).performClick()
        val draw = started()!!
        assertEquals(DrawActivity::class.java.name, draw.component!!.className)
        assertEquals(wid, draw.getLongExtra("wid", -1))
    }
}
