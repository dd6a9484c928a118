/*
 * Each test opens a picture through DrawScreen, switches pens and taps or strokes at fractional
 * canvas positions through its helpers, then reads PaintingView's bitmaps, step list and sticker
 * list directly. coloring waits until the canvas takes touches and clears the dialogs opening
 * leaves, colorSlot lays the colour list out so a holder exists to click, and closeAll after every
 * test shuts what was opened.
 */
package com.learn.draw.sub.painting

import android.util.LruCache
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.activity.DrawScreen
import com.learn.draw.sub.activity.DrawScreen.Companion.changed
import com.learn.draw.sub.activity.DrawScreen.Companion.closeDialogs
import com.learn.draw.sub.activity.DrawScreen.Companion.copy
import com.learn.draw.sub.activity.DrawScreen.Companion.idle
import com.learn.draw.sub.activity.DrawScreen.Companion.latestDialog
import com.learn.draw.sub.dialog.ClearStickerDialog
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The canvas's rules under the drawing screen: the undo history's limit, repeat fills, sticker erase and limit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintingViewTest {
    @After
    fun close() = DrawScreen.closeAll()

    /**
     * A fractional canvas point the fill tests tap; it must fall inside a fillable shape of
     * picture 2.
     */
    private val inside = floatArrayOf(0.5f, 0.58f)

    private fun coloring(): DrawScreen {
        val s = DrawScreen.openPicture(2)
        // Polls, with a limit of 20000, until closeTouch is false, then closes whatever dialogs
        // opening left.
        DrawScreen.until(20000) { !s.canvasView.closeTouch }
        closeDialogs()
        return s
    }

    /**
     * Picks the pen whose mPenEnum matches; first() throws NoSuchElementException if none does.
     */
    private fun pen(s: DrawScreen, pen: PenEnum) = s.choose(s.pens.first { it.mPenEnum == pen })

    private fun colorSlot(s: DrawScreen, position: Int) {
        val list = s.activity.findViewById<RecyclerView>(R.id.color_recycler)
        // RecyclerView creates holders only after measure and layout, so the list gets an exact
        // 1080 by 200 size; without it findViewHolderForAdapterPosition returns null and the !!
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Waits 300, then closes any dialog left open by the pick.
        idle(300)
        closeDialogs()
    }

    @Test
    fun stepsDroppedFromTheHistoryStayDrawnAndUndoStopsThere() {
        val s = DrawScreen.openPicture(0)
        assertTrue(s.skipFirstStep())
        s.stroke(s.at(0.3f, 0.3f), s.at(0.7f, 0.3f))
        s.stroke(s.at(0.3f, 0.5f), s.at(0.7f, 0.5f))
        // The two-stroke state is copied so later checks can compare the canvas against it.
        val two = copy(s.canvasView.lineBitmap!!)
        // The history is a memory-bounded LRU: shrink it so both steps are pushed out.
        val cache = PaintingView::class.java.getDeclaredField("strokeCache").apply { isAccessible = true }.get(s.canvasView) as LruCache<*, *>
        val size = cache.maxSize()
        // LruCache.resize trims to the new maximum, so resize(1) evicts every entry; restoring the
        // old size does not bring them back.
        cache.resize(1)
        cache.resize(size)
        s.stroke(s.at(0.3f, 0.7f), s.at(0.7f, 0.7f))
        val undo = s.view(R.id.top_undo)
        undo.performClick()
        // The test expects changed to find no difference: undoing the third stroke returns to the
        // two-stroke picture.
        assertNull(changed(two, s.canvasView.lineBitmap!!))
        // With the first two steps evicted nothing is left to undo, and a second click must leave
        // the picture as it is.
        assertFalse(undo.isEnabled)
        undo.performClick()
        assertNull(changed(two, s.canvasView.lineBitmap!!))
        // Redo stays available for the undone third stroke.
        assertTrue(s.view(R.id.top_redo).isEnabled)
    }

    @Test
    fun aRepeatFillTakesANewColourOrIsIgnored() {
        val s = coloring()
        pen(s, PenEnum.Bucket)
        // The tap point in canvas pixels, truncated to ints for getPixel.
        val p = s.toCanvas(s.at(inside[0], inside[1])).map { it.toInt() }
        fun fillColor(): Int {
            s.tap(s.at(inside[0], inside[1]), 100)
            return s.canvasView.coloringBitmap!!.getPixel(p[0], p[1])
        }
        colorSlot(s, 3)
        val first = fillColor()
        // mData's size is the step count, which the repeat fill must not raise.
        val steps = s.canvasView.mData!!.size
        // The same solid colour on the same shape again changes nothing and adds no step.
        assertEquals(first, fillColor())
        assertEquals(steps, s.canvasView.mData!!.size)
        colorSlot(s, 4)
        assertNotEquals(first, fillColor())
        // In colourful mode a repeat fill never takes the colour of the last fill.
        colorSlot(s, 0)
        var last = fillColor()
        // Each fill is compared only with the one before it, so a colour may come back after a
        // gap.
        repeat(4) { val c = fillColor(); assertNotEquals(last, c); last = c }
    }

    @Test
    fun aQuickEraserTapRemovesTheStickerUnderIt() {
        val s = coloring()
        pen(s, PenEnum.Wand)
        s.tap(s.at(0.5f, 0.3f))
        assertEquals(1, s.canvasView.chartletData.size)
        pen(s, PenEnum.Eraser)
        // The eraser taps the sticker's own point; undo staying disabled means neither the sticker
        // nor its removal left an undoable step.
        s.tap(s.at(0.5f, 0.3f), 50)
        assertEquals(0, s.canvasView.chartletData.size)
        assertFalse(s.view(R.id.top_undo).isEnabled)
    }

    @Test
    fun stickersStopAtFortyAndTheClearDialogSays() {
        val s = coloring()
        pen(s, PenEnum.Wand)
        // i % 8 and i / 8 lay 40 taps out in 5 rows of 8: x runs 0.2 to 0.76 in 0.08 steps, y 0.2
        // to 0.6 in 0.1 steps; i = 13 taps (0.6, 0.3).
        for (i in 0 until 40) s.tap(s.at(0.2f + (i % 8) * 0.08f, 0.2f + (i / 8) * 0.1f), 20)
        assertEquals(40, s.canvasView.chartletData.size)
        // Reaching 40 shows no dialog; only a tap past it does.
        assertNull(latestDialog())
        s.tap(s.at(0.5f, 0.8f), 20)
        assertEquals(40, s.canvasView.chartletData.size)
        assertTrue(latestDialog() is ClearStickerDialog)
        // After 2500 of idling the dialog must have closed by itself.
        idle(2500)
        assertNull(latestDialog())
    }
}
