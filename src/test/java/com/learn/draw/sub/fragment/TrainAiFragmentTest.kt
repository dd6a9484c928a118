package com.learn.draw.sub.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.AppStart.started
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.activity.TrainAiActivity
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.repository.TrainingRepository
import com.learn.draw.sub.widget.FragmentTabHost
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The training tab: level header, the perfect-draw grid, and the exercise screens it opens. */
@RunWith(RobolectricTestRunner::class)
class TrainAiFragmentTest {
    private fun training(): Pair<MainActivity, View> {
        val main = AppStart.main()
        main.findViewById<FragmentTabHost>(android.R.id.tabhost).tabWidget.getChildTabViewAt(1).performClick()
        idle()
        AppStart.dialog<TrainingDescDialog>().dismiss()
        return main to main.supportFragmentManager.findFragmentByTag("training")!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun levelHeaderAndGridOpenPerfectDrawWithTheirIds() {
        val (_, view) = training()
        assertEquals("Lv 1", text(view, R.id.grade))
        assertEquals("0/20", text(view, R.id.progress_text))
        val grid = view.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(5, grid.adapter!!.itemCount)   // 318, 319, then 1, 2, 3
        cells(grid)[0].performClick()
        started()!!.let {
            assertEquals(TrainAiActivity::class.java.name, it.component!!.className)
            assertEquals(TrainAiRepository().listTrainAiAbove317()[0].b(), it.getLongExtra("id", -1))
        }
        idle(1100)
        view.findViewById<View>(R.id.start).performClick()
        started()!!.let {
            assertEquals(TrainAiActivity::class.java.name, it.component!!.className)
            assertTrue(TrainAiRepository().listHighNumberPendingTrainAiIds().contains(it.getLongExtra("id", -1)))
        }
    }

    /** With every perfect-draw picture done, "start" opens a pending training in TrainActivity. */
    @Test
    fun startFallsBackToTrainingWhenNoPerfectDrawIsPending() {
        val (_, view) = training()
        val repository = TrainAiRepository()
        repository.listTrainAiAbove317().forEach { it.state = 33; repository.updateTrainAi(it) }
        view.findViewById<View>(R.id.start).performClick()
        started()!!.let {
            assertEquals(TrainActivity::class.java.name, it.component!!.className)
            assertTrue(TrainingRepository().listPendingTrainingIds().contains(it.getLongExtra("id", -1)))
        }
    }

    /** A TrainAiActivity result reloads the tab: 20 finished pictures reach level 2 (20 to 60). */
    @Test
    fun finishedPicturesRaiseTheLevelOnReturn() {
        val (main, view) = training()
        view.findViewById<View>(R.id.start).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val repository = TrainAiRepository()
        val tid = (400 until 420).map { n -> repository.saveTrainAi(TrainAi().also { it.num = n; it.state = 33; it.content = "" })!! }.last()
        val flags = 32 or (1 shl 29)
        shadowOf(main).receiveResult(request, flags, Intent().putExtra("sendCode", flags).putExtra("tid", tid))
        idle()
        assertEquals("Lv 2", text(view, R.id.grade))
        assertEquals("0/40", text(view, R.id.progress_text))
        assertEquals(25, view.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }
}
