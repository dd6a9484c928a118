package com.learn.draw.sub.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.view.recycler.SubjectsRecyclerView
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The subject list (opened by "more subjects") and a subject page (opened from a tile). */
@RunWith(RobolectricTestRunner::class)
class SubjectActivityTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = App.instance
        ConfigLoader.loadConfig(app)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** As the home screen and the list do: extras on a TransmitActivity, then launchActivity. */
    private fun <T : Activity> launch(host: TransmitActivity, cls: Class<T>): Intent {
        host.launchActivity(cls)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).clearNextStartedActivities()
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    private fun tap(recycler: RecyclerView, position: Int) {
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.mask).performClick()
        idle()
    }

    @Test
    fun listGroupsVisibleSubjectsByMonthAndOpensTheTappedOne() {
        val repository = SubjectRepository()
        // Days since 1970: 17790 is in September 2018, 17806 and 17810 in October 2018.
        val days = listOf(17790, 17806, 17810)
        val ids = days.mapIndexed { i, day -> repository.save(Subject(i + 1, 1, -1, -1, -1, null, "local://home.png", day, 0)) }
        repository.save(Subject(9, 0, -1, -1, -1, null, "local://home.png", 17800, 0)) // hidden
        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        val list = Robolectric.buildActivity(SubjectListActivity::class.java, launch(host, SubjectListActivity::class.java)).setup().get()
        idle()
        val months = list.findViewById<RecyclerView>(R.id.recycler_view)
        // October (2 subjects), a divider, September (1 subject).
        assertEquals(5, months.adapter!!.itemCount)
        val october = months.findViewHolderForAdapterPosition(1)!!.itemView as RecyclerView
        assertEquals(2, october.adapter!!.itemCount)
        assertEquals(1, (months.findViewHolderForAdapterPosition(4)!!.itemView as RecyclerView).adapter!!.itemCount)

        tap(october, 0)
        val page = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(SubjectActivity::class.java.name, page.component!!.className)
        assertEquals(ids[2], page.getLongExtra("sId", 0))
    }

    @Test
    fun aMonthRowComesBackWhereItWasLeft() {
        val repository = SubjectRepository()
        (1..8).forEach { repository.save(Subject(it, 1, -1, -1, -1, null, "local://home.png", 17805 + it, 0)) }
        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        val list = Robolectric.buildActivity(SubjectListActivity::class.java, launch(host, SubjectListActivity::class.java)).setup().get()
        idle()
        val months = list.findViewById<RecyclerView>(R.id.recycler_view)
        fun row() = months.findViewHolderForAdapterPosition(1)!!.itemView as SubjectsRecyclerView
        // Setting the adapter again empties the pool, so the month gets a row not laid out yet.
        fun rebuilt(): Int {
            months.adapter = months.adapter
            idle()
            return row().computeHorizontalScrollOffset()
        }
        row().scrollBy(150, 0)
        idle()
        val left = row().computeHorizontalScrollOffset()
        assertTrue(left > 0)
        assertEquals(left, rebuilt())

        // New data puts the row back at its start, and a scroll from there is what comes back.
        row().setData(row().subjects!!)
        idle()
        row().scrollBy(30, 0)
        idle()
        val moved = row().computeHorizontalScrollOffset()
        assertEquals(moved, rebuilt())
    }

    @Test
    fun subjectPageShowsItsPicturesAndOpensTheRightDialog() {
        val db = app.daoSession!!.database
        db.beginTransaction()
        BitmapSaver.copyDatabase(app, "draw.ai", db)
        db.setTransactionSuccessful()
        db.endTransaction()
        val subject = SubjectRepository().visibleSubjects[0].apply { dayOffset = 17806 }
        SubjectRepository().update(subject)
        val pics = PictureRepository().getPicturesBySubId(subject.id)
        // The first picture is free, the second locked.
        PictureRepository().update(pics[0].apply { state = state or 256 })
        PictureRepository().update(pics[1].apply { state = state and (256 or 512).inv() })

        val host = Robolectric.buildActivity(TransmitActivity::class.java).setup().get()
        host.addSendLongExtra("sId", subject.id)
        host.addSendIntExtra("left", 10)
        host.addSendIntExtra("top", 200)
        host.addSendIntExtra("width", 300)
        host.addSendIntExtra("height", 300)
        val page = Robolectric.buildActivity(SubjectActivity::class.java, launch(host, SubjectActivity::class.java)).setup().get()
        idle()
        val texts = AppSettings.stringArrayById!![subject.key]!!
        assertEquals(texts[0], page.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(texts[1], page.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("2018/10/02", page.findViewById<TextView>(R.id.date_text).text.toString())
        val grid = page.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(pics.size, grid.adapter!!.itemCount)

        // A locked picture offers the reward unlock, also on the second tap.
        for (i in 1..2) {
            tap(grid, 1)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is AdUnlockDialog)
            dialog.dismiss()
            idle()
        }
        assertFalse(PictureRepository().findPicById(pics[1].id)!!.isRewardUnlocked)

        // A free picture opens the new-drawing dialog, and "normal" starts drawing it in mode 0.
        tap(grid, 0)
        val dialog = ShadowDialog.getLatestDialog() as NewPicDialog
        dialog.findViewById<View>(R.id.normal_paint_btn).performClick()
        val draw = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(DrawActivity::class.java.name, draw.component!!.className)
        assertEquals(pics[0].id, draw.getLongExtra("pid", 0))
        assertEquals(0, draw.getIntExtra("mode", -1))
    }
}
