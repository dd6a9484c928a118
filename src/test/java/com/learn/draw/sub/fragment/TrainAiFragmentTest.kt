package com.learn.draw.sub.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.activity.AppStart
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.activity.TrainAiActivity
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.repository.TrainingRepository
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The training tab: level header, the perfect-draw grid, and the exercise screens it opens.
 * (The app's singletons live for a JVM: one test.)
 */
@RunWith(RobolectricTestRunner::class)
class TrainAiFragmentTest {
    @Test
    fun headerAndGridOpenExercisesAndResultsRaiseTheLevel() {
        val main = AppStart.main()
        AppStart.tab(main, 1)
        AppStart.dialog<TrainingDescDialog>().dismiss()
        val view = main.supportFragmentManager.findFragmentByTag("training")!!.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        val grid = view.findViewById<RecyclerView>(R.id.recycler_view)
        val repository = TrainAiRepository()
        assertEquals("Lv 1", text(R.id.grade))
        assertEquals("0/20", text(R.id.progress_text))
        assertEquals(5, grid.adapter!!.itemCount)   // 318, 319, then 1, 2, 3

        cells(grid)[0].performClick()
        AppStart.opened(main).let {
            assertEquals(TrainAiActivity::class.java.name, it.component!!.className)
            assertEquals(repository.listTrainAiAbove317()[0].id, it.getLongExtra("id", -1))
        }
        view.findViewById<View>(R.id.start).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TrainAiActivity::class.java.name, request.component!!.className)
        assertTrue(repository.listHighNumberPendingTrainAiIds().contains(request.getLongExtra("id", -1)))

        // TrainAiActivity's result (flag 32) reloads the tab: 20 finished pictures make level 2 (20 to 60).
        val tid = (400 until 420).map { n -> repository.saveTrainAi(TrainAi().also { it.num = n; it.state = 33; it.content = "" })!! }.last()
        val flags = 32 or (1 shl 29)
        shadowOf(main).receiveResult(request, flags, Intent().putExtra("sendCode", flags).putExtra("tid", tid))
        idle()
        assertEquals("Lv 2", text(R.id.grade))
        assertEquals("0/40", text(R.id.progress_text))
        assertEquals(25, grid.adapter!!.itemCount)

        // With no perfect-draw picture pending, "start" opens a pending training in TrainActivity.
        repository.listTrainAiAbove317().forEach { it.state = it.state or 1; repository.updateTrainAi(it) }
        view.findViewById<View>(R.id.start).performClick()
        val train = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TrainActivity::class.java.name, train.component!!.className)
        val trainings = TrainingRepository()
        val training = trainings.findTrainingById(train.getLongExtra("id", -1))!!
        assertEquals(0, training.state and 9)

        // Its result (flag 64) reloads the header too: 22 pictures and 1 training done of 20 to 60.
        training.state = training.state or 1
        trainings.updateTraining(training)
        shadowOf(main).receiveResult(train, 64 or (1 shl 29), Intent().putExtra("sendCode", 64 or (1 shl 29)).putExtra("tid", training.id))
        idle()
        assertEquals("3/40", text(R.id.progress_text))

        // The training list counts training rows alone: with every picture in progress, one
        // training done still leaves its start open on the pending ones.
        repository.listActiveTrainAi().forEach { it.state = it.state or 1; repository.updateTrainAi(it) }
        val list = TrainingFragment()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        assertEquals("1/20", list.requireView().findViewById<TextView>(R.id.progress_text).text.toString())
        assertTrue(list.requireView().findViewById<View>(R.id.start).isEnabled)
    }
}
