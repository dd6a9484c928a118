/*
 * Tests the drawing screen's line layout in a Robolectric sandbox with native graphics. DrawScreen
 * opens the screen, sends strokes and taps given as fractions of the frame, and converts them to
 * canvas pixels. Most tests compare copies of the line layer bitmap before and after an action to
 * find the box that changed. Modes 0 and 1 select the light and dark pen sets. Screens are closed
 * after each test.
 */
package com.learn.draw.sub.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.learn.draw.sub.App
import com.learn.draw.sub.activity.DrawScreen.Companion.changed
import com.learn.draw.sub.activity.DrawScreen.Companion.copy
import com.learn.draw.sub.activity.DrawScreen.Companion.idle
import com.learn.draw.sub.activity.DrawScreen.Companion.openPicture
import com.learn.draw.sub.activity.DrawScreen.Companion.seed
import com.learn.draw.sub.export.SvgPathDrawer
import com.learn.draw.sub.painting.SvgView
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The drawing screen in its line layout: guided tracing, the line and glow pens, undo, drafts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawActivityTest {
    /**
     * Closes screens left open, even when a test fails.
     */
    @After
    fun close() = DrawScreen.closeAll()


    /**
     * Skipping the first guided step must succeed, so the drawing tests begin with touch already
     * available.
     */
    private fun ready(mode: Int): DrawScreen {
        val s = openPicture(mode)
        assertTrue(s.skipFirstStep())
        return s
    }

    /** A stroke across the frame at height fy; asserts the layer changed around it and nowhere far off. */
    private fun strokeChanges(s: DrawScreen, what: String, a: FloatArray, b: FloatArray) {
        // A copy is needed because the stroke draws into this same bitmap.
        val before = copy(s.canvasView.lineBitmap!!)
        s.stroke(a, b)
        // Null when nothing changed, which the next assertion reports with the pen's name.
        val box = changed(before, s.canvasView.lineBitmap!!)
        assertNotNull("$what left no mark", box)
        val ca = s.toCanvas(a)
        val cb = s.toCanvas(b)
        // Allowed slack in canvas pixels: a stroke from x 300 to 700 at y 500 must stay inside
        // 180..820 by 380..620.
        val m = 120
        assertTrue("$what drew at $box, stroke ${ca.toList()}..${cb.toList()}",
            box!!.left >= minOf(ca[0], cb[0]) - m && box.right <= maxOf(ca[0], cb[0]) + m &&
                box.top >= minOf(ca[1], cb[1]) - m && box.bottom <= maxOf(ca[1], cb[1]) + m)
    }

    @Test
    fun guidedTracingShowsEachStepWithThePenHintAndReportsTheEnd() {
        // The number of guided steps is the number of paths in the seed picture's SVG.
        val steps = SvgPathDrawer(App.instance, seed().content).getPathCount()
        val s = openPicture(0)
        // Closes the page-switch interstitial if one shows; the guide starts after it.
        DrawScreen.closeDialogs()
        val skip = s.view(R.id.skip)
        val next = s.view(R.id.next)
        // The frame holds exactly one ImageView, taken as the pen hint; single fails if there are
        // none or several.
        val hint = (0 until (s.frame as ViewGroup).childCount).map { s.frame.getChildAt(it) }.filterIsInstance<ImageView>().single()
        // The guide view moves the hint as it draws; one pixel is enough to run its onDraw.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // The SvgView child of the canvas that draws the guide.
        val guide = (0 until s.canvasView.childCount).map { s.canvasView.getChildAt(it) }.filterIsInstance<SvgView>().single()
        for (step in 0 until steps) {
            // The step is drawn for the user to watch, frame by frame, with the pen hint; touch is closed.
            var n = 0
            // Runs until the skip button and the hint both show, capped at 3000 rounds so that a
            // stuck step ends in the assertion below.
            while (!(skip.visibility == View.VISIBLE && hint.visibility == View.VISIBLE) && n++ < 3000) {
                val main = shadowOf(Looper.getMainLooper())
                // With no task pending, it sleeps 10 ms of real time so background threads can
                // post, then advances the clock by one 16 ms frame; otherwise it runs exactly one
                // queued task.
                if (main.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10).also { main.idleFor(Duration.ofMillis(16)) } else main.runOneTask()
                // Draws the guide only while skip shows, since its onDraw is what moves the hint.
                if (skip.visibility == View.VISIBLE) guide.draw(frame)
            }
            assertEquals(View.VISIBLE, hint.visibility)
            assertTrue(s.canvasView.closeTouch)
            assertFalse(s.view(R.id.top_done).isEnabled)
            skip.performClick()
            // Skipping opens touch again; this waits up to 3 s for it.
            assertTrue(DrawScreen.until(3000) { !s.canvasView.closeTouch })
            assertNotEquals(View.VISIBLE, skip.visibility)
            guide.draw(frame)
            assertNotEquals(View.VISIBLE, hint.visibility)
            // Tracing the step offers the next one.
            s.stroke(s.at(0.4f, 0.5f), s.at(0.6f, 0.55f))
            // After tracing, the position equals the step just traced, e.g. 0 after the first.
            assertEquals(step, s.canvasView.lineModePos)
            assertEquals(View.VISIBLE, next.visibility)
            assertNotEquals(View.VISIBLE, s.view(R.id.top_skip_mode).visibility)
            next.performClick()
        }
        idle(800)
        assertTrue(s.view(R.id.top_done).isEnabled)
        assertEquals(View.VISIBLE, s.view(R.id.top_skip_mode).visibility)
        assertNotEquals(View.VISIBLE, skip.visibility)
    }

    @Test
    fun everyLineAndGlowPenIsChosenByTappingAndDrawsWhereTheFingerWent() {
        // Mode 0 uses the light pen names and mode 1 the dark ones.
        for ((mode, names) in listOf(0 to R.array.linePensLightNameArray, 1 to R.array.linePensDarkNameArray)) {
            val s = ready(mode)
            val pens = s.pens
            // The order of the pens on screen must match the string array.
            assertEquals(App.instance.resources.getStringArray(names).toList(), pens.map { it.mPenEnum?.name })
            pens.forEachIndexed { i, pen ->
                s.choose(pen)
                assertTrue(pen.isSelected)
                // Choosing a pen deselects the one chosen before it.
                assertEquals(1, pens.count { it.isSelected })
                assertEquals(pen.mPenEnum!!.clsName, s.canvasView.mBrushName)
                if (pen.mPenEnum == PenEnum.Eraser) {
                    // Erases across the strokes drawn before it.
                    strokeChanges(s, "Eraser", s.at(0.5f, 0.25f), s.at(0.5f, 0.25f + 0.06f * (i - 1)))
                } else {
                    // Each pen draws on its own line, 0.06 of the frame below the previous one, so
                    // the changed boxes of different pens don't overlap.
                    val y = 0.25f + 0.06f * i
                    strokeChanges(s, pen.mPenEnum!!.name, s.at(0.3f, y), s.at(0.7f, y))
                }
            }
            // Finished before the next mode opens its own screen.
            s.activity.finish()
        }
    }

    @Test
    fun undoAndRedoRestoreTheStrokesAndSetTheButtons() {
        val s = ready(0)
        val undo = s.view(R.id.top_undo)
        val redo = s.view(R.id.top_redo)
        // Copies of the layer after 0, 1 and 2 strokes, compared later against undo and redo.
        val blank = copy(s.canvasView.lineBitmap!!)
        assertFalse(undo.isEnabled)
        s.stroke(s.at(0.3f, 0.3f), s.at(0.7f, 0.3f))
        val one = copy(s.canvasView.lineBitmap!!)
        s.stroke(s.at(0.3f, 0.6f), s.at(0.7f, 0.6f))
        val two = copy(s.canvasView.lineBitmap!!)
        assertTrue(undo.isEnabled)
        assertFalse(redo.isEnabled)

        undo.performClick()
        // No difference from the one-stroke copy means undo removed exactly the second stroke.
        assertNull(changed(one, s.canvasView.lineBitmap!!))
        assertTrue(undo.isEnabled && redo.isEnabled)
        undo.performClick()
        assertNull(changed(blank, s.canvasView.lineBitmap!!))
        assertFalse(undo.isEnabled)
        assertTrue(redo.isEnabled)
        redo.performClick()
        // Two redos restore both strokes.
        redo.performClick()
        assertNull(changed(two, s.canvasView.lineBitmap!!))
        assertTrue(undo.isEnabled)
        assertFalse(redo.isEnabled)
        // A new stroke after an undo drops what could be redone.
        undo.performClick()
        s.stroke(s.at(0.3f, 0.45f), s.at(0.7f, 0.45f))
        assertFalse(redo.isEnabled)
        // The first stroke plus the new one; the undone stroke is gone.
        assertEquals(2, s.canvasView.mData!!.size)
    }

    @Test
    fun backSavesADraftThatReopensByWorkId() {
        val s = ready(1)
        s.stroke(s.at(0.3f, 0.4f), s.at(0.7f, 0.4f))
        s.stroke(s.at(0.3f, 0.6f), s.at(0.7f, 0.6f))
        val drawn = copy(s.canvasView.lineBitmap!!)
        // Canvas pixel at the middle of the first stroke, checked again after reopening.
        val mid = s.toCanvas(s.at(0.5f, 0.4f)).map { it.toInt() }
        assertTrue(inked(drawn, mid[0], mid[1]))
        s.activity.onBackPressed()
        // Back saves the draft and then finishes, so the test polls for up to 5 s.
        assertTrue(DrawScreen.until(5000) { s.activity.isFinishing })
        val work = WorkRepository().findWorkByPicId(seed().id)!!
        assertTrue(work.isDark())
        assertEquals(2, work.actions.size)

        // Opened again from the works list: the glow pens and the strokes come back.
        val again = DrawScreen.open { addSendLongExtra("wid", work.id) }
        // The reopened work brings back the dark pens because it was drawn in mode 1.
        assertEquals(App.instance.resources.getStringArray(R.array.linePensDarkNameArray).toList(), again.pens.map { it.mPenEnum?.name })
        val restored = again.canvasView.lineBitmap!!
        // The restored layer has the size of the saved one, so the same pixel coordinate refers to
        // the same spot.
        assertArrayEquals(intArrayOf(drawn.width, drawn.height), intArrayOf(restored.width, restored.height))
        assertTrue(inked(restored, mid[0], mid[1]))
    }

    /**
     * True if any pixel in the 13×13 square around (x, y) has non-zero alpha, which allows a few
     * pixels of offset after the layer is restored.
     */
    private fun inked(b: android.graphics.Bitmap, x: Int, y: Int): Boolean =
        (-6..6).any { dx -> (-6..6).any { dy -> b.getPixel(x + dx, y + dy) ushr 24 != 0 } }
}
