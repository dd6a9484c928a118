/*
 * Walks the user from Home through drawing, Done and Share, then back, using the AppStart helpers
 * and DrawScreen. MainActivity is paused and stopped while the drawing screen runs, and it is
 * given the drawing result afterwards. ShareActivity is built from the intent that the drawing
 * screen started. The back intent must lead to the same MainActivity instance under whichever
 * launch mode the manifest declares. The test then checks that the work was saved with its strokes
 * and is listed on Mine, and that a second picture opens fresh.
 */
package com.learn.draw.sub.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.activity.AppStart.cells
import com.learn.draw.sub.activity.AppStart.idle
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.fragment.MineFragment
import com.learn.draw.sub.fragment.WorksFragment
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.my.fast.scan.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Home → a picture → two strokes → Done → Share → Back: the user is back on the first MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackToMainTest {
    /**
     * JUnit runs this after each test, failed ones included, so screens from one test don't stay
     * open into the next.
     */
    @After
    fun close() = DrawScreen.closeAll()

    /** Picks the free picture [index] on Home and a way to draw it; gives the intent Main starts. */
    private fun pick(main: MainActivity, index: Int, way: Int): Intent {
        // The test takes Home's picture cells to start at adapter position 8; cells returns the
        // mask views from that position on, so [0] is the picture itself, e.g. index 3 clicks
        // position 11.
        cells(main.findViewById(R.id.recycler_library), position = 8 + index)[0].performClick()
        idle()
        AppStart.dialog<NewPicDialog>().findViewById<View>(way).performClick()
        // The chosen way starts the next screen for a result; the intent is read from the shadow,
        // not launched.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    @Test
    fun backFromSharingBringsTheFirstMainBackWithTheWork() {
        val main = AppStart.main()
        // Kept so that the same MainActivity can later be stopped, given the back intent and
        // resumed.
        val running = AppStart.mainController
        val pics = PictureRepository().findPics()
        // Home indexes of the free pictures in repository order; the test needs at least two of
        // them.
        val free = pics.indices.filter { pics[it].isFree }

        val toDraw = pick(main, free[0], R.id.normal_paint_btn)
        // Main goes to the background, as it would under the drawing screen.
        running.pause().stop()
        val draw = DrawScreen.start(toDraw)
        assertTrue(draw.skipFirstStep())
        draw.stroke(draw.at(0.3f, 0.3f), draw.at(0.7f, 0.3f))
        draw.stroke(draw.at(0.3f, 0.6f), draw.at(0.7f, 0.6f))
        draw.view(R.id.top_done).performClick()
        // Done finishes the drawing screen after some work, so the test polls for up to 5 s.
        assertTrue(DrawScreen.until(5000) { draw.activity.isFinishing })
        val toShare = shadowOf(draw.activity).nextStartedActivityForResult.intent
        // Main gets the drawing screen's result as cancelled, as it would once that screen closes.
        shadowOf(main).receiveResult(toDraw, Activity.RESULT_CANCELED, null)
        val share = Robolectric.buildActivity(ShareActivity::class.java, toShare).setup()
        idle()

        share.get().onBackPressed()
        val back = shadowOf(share.get()).nextStartedActivity
        // Back from sharing starts MainActivity explicitly instead of only finishing.
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // Android, by the manifest's launch mode: a singleTask MainActivity already running gets
        // the intent and the screens above it close; any other mode starts a second one.
        val front = if (main.packageManager.getActivityInfo(back.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            share.pause().stop().destroy()
            // Plays the system's part: the running instance gets onNewIntent and comes back to the
            // front.
            running.newIntent(back).restart().resume().get()
        } else {
            // A second instance would be a different object, and assertSame below would fail.
            Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        }
        idle()
        assertSame(main, front)
        assertTrue(share.get().isDestroyed)

        // Mine lists the work; another picture opens as chosen, not as the saved work.
        val work = WorkRepository().findWorkByPicId(pics[free[0]].id)!!
        // Each of the two strokes is stored as one action.
        assertEquals(2, work.actions.size)
        // Tab 2 is the one whose fragment has the tag "mine".
        AppStart.tab(front, 2)
        val mine = front.supportFragmentManager.findFragmentByTag("mine") as MineFragment
        val works = mine.childFragmentManager.fragments.first { it is WorksFragment }.requireView()
        // One item: the work just saved.
        assertEquals(1, works.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        AppStart.tab(front, 0)
        val next = pick(front, free[1], R.id.coloring)
        assertEquals(DrawActivity::class.java.name, next.component!!.className)
        assertEquals(pics[free[1]].id, next.getLongExtra("pid", -1))
        // Mode 2 is what the coloring button asks for.
        assertEquals(2, next.getIntExtra("mode", -1))
        // Without "wid" the drawing screen opens the picture itself, not a saved work.
        assertFalse(next.hasExtra("wid"))
    }
}
