/*
 * Tests mode 2 of the drawing screen, colouring the line art with a Robolectric sandbox and native
 * graphics. Each test opens the seed picture, waits for touch to open and closes dialogs. It then
 * acts through DrawScreen taps, strokes and pinches. Results are read from the colouring layer
 * bitmap, the pen state, the colour list and the saved work. fill() is shared by several tests and
 * returns the filled box, which later steps use as the shape's bounds.
 */
package com.learn.draw.sub.activity

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.App
import com.learn.draw.sub.activity.DrawScreen.Companion.changed
import com.learn.draw.sub.activity.DrawScreen.Companion.closeDialogs
import com.learn.draw.sub.activity.DrawScreen.Companion.copy
import com.learn.draw.sub.activity.DrawScreen.Companion.idle
import com.learn.draw.sub.activity.DrawScreen.Companion.latestDialog
import com.learn.draw.sub.activity.DrawScreen.Companion.openPicture
import com.learn.draw.sub.dialog.ColorPickerDialog
import com.learn.draw.sub.dialog.StickerAdUnlockDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.repository.ColorRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.ChartletEnum
import com.learn.draw.sub.widget.ColorPicker
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The drawing screen colouring the line art (mode 2): fill, stickers, area control, colours, zoom, switch, done. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawColoringTest {
    /**
     * Closes screens left open, even when a test fails.
     */
    @After
    fun close() = DrawScreen.closeAll()

    /** A point inside the drawing's largest closed shape, as a fraction of the frame. */
    private val inside = floatArrayOf(0.5f, 0.58f)

    private fun ready(): DrawScreen {
        val s = openPicture(2)
        // Waits up to 20 s for touch to open; the outcome is asserted only after dialogs are
        // closed.
        DrawScreen.until(20000) { !s.canvasView.closeTouch }
        // Dialogs are closed so that later taps and strokes are not blocked by one.
        closeDialogs()
        assertFalse(s.canvasView.closeTouch)
        return s
    }

    /**
     * Selects the first pen of that kind and returns it, so tests can read its colour.
     */
    private fun pen(s: DrawScreen, pen: PenEnum) = s.pens.first { it.mPenEnum == pen }.also { s.choose(it) }

    /** Fills the shape under `inside` and gives the filled bounds on the colouring layer. */
    private fun fill(s: DrawScreen): Rect {
        pen(s, PenEnum.Bucket)
        // A copy is taken because the fill draws into the same bitmap.
        val before = copy(s.canvasView.coloringBitmap!!)
        s.tap(s.at(inside[0], inside[1]), 100)
        // The !! fails the test if the tap changed nothing.
        return changed(before, s.canvasView.coloringBitmap!!)!!
    }

    private fun colors(s: DrawScreen): RecyclerView = s.activity.findViewById<RecyclerView>(R.id.color_recycler).apply {
        // The list is measured and laid out by hand at 1080×200 so that its view holders exist for
        // findViewHolderForAdapterPosition.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 200)
    }

    @Test
    fun bucketFillsTheTouchedShapeOnly() {
        val s = ready()
        val region = fill(s)
        val p = s.toCanvas(s.at(inside[0], inside[1])).map { it.toInt() }
        assertTrue(region.contains(p[0], p[1]))
        val layer = s.canvasView.coloringBitmap!!
        // A fill that leaked past the line art would cover almost the whole layer, so each side
        // must stay under 90 %.
        assertTrue("filled $region", region.width() < layer.width * 0.9 && region.height() < layer.height * 0.9)
        // The touched pixel is fully opaque after the fill.
        assertEquals(0xff, layer.getPixel(p[0], p[1]) ushr 24)
        assertTrue(s.view(R.id.top_undo).isEnabled)
    }

    @Test
    fun wandStampsStickersAndLockedGroupsAskToBeUnlocked() {
        val s = ready()
        pen(s, PenEnum.Wand)
        s.tap(s.at(0.3f, 0.3f))
        s.tap(s.at(0.7f, 0.4f))
        // Each of the two wand taps adds one sticker.
        assertEquals(2, s.canvasView.chartletData.size)

        val list = colors(s)
        // With the wand chosen, the list shows one item for each ChartletEnum value.
        assertEquals(ChartletEnum.values().size, list.adapter!!.itemCount)
        // Stickers of type 1 ask for an ad unlock and those of type 2 for a subscription.
        for ((type, dialog) in listOf(1 to StickerAdUnlockDialog::class.java, 2 to SubDialog::class.java)) {
            // Picks the first sticker of that type.
            val i = ChartletEnum.values().indexOfFirst { it.type == type }
            // Scrolls there first so the holder at that position is laid out.
            list.scrollToPosition(i)
            idle(100)
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            idle(300)
            assertEquals(dialog, latestDialog()?.javaClass)
            closeDialogs()
        }
    }

    @Test
    fun areaControlKeepsAStrokeInsideTheTouchedShape() {
        val s = ready()
        val region = fill(s)
        // The fill leaves area control selected.
        assertTrue(s.view(R.id.top_area_ctrl).isSelected)
        pen(s, PenEnum.Pencil)
        val layer = s.canvasView.coloringBitmap!!
        val start = s.at(inside[0], inside[1])
        // A point near the top of the frame, outside the shape.
        val far = s.at(inside[0], 0.05f)
        var before = copy(layer)
        s.stroke(start, far)
        val clipped = changed(before, layer)
        assertNotNull(clipped)
        // The changed box must lie inside the filled shape's box.
        assertTrue("stroke $clipped outside $region", region.contains(clipped!!))

        s.view(R.id.top_area_ctrl).performClick()
        // Idles long enough for the toggle to finish before drawing again.
        idle(2500)
        assertFalse(s.view(R.id.top_area_ctrl).isSelected)
        before = copy(layer)
        s.stroke(start, far)
        // With area control off, the same stroke reaches above the shape.
        assertTrue(changed(before, layer)!!.top < region.top)
    }

    @Test
    fun coloursComeFromThePaletteThePickerAndTheCanvas() {
        val s = ready()
        val pencil = pen(s, PenEnum.Pencil)
        val list = colors(s)
        val palette = ColorRepository().getColorsByType(ColorRepository.coloringColorsKey())
        // In this list, position 3 maps to the first palette colour, palette[0].
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle(300)
        assertEquals(palette[0], pencil.getColor())
        // Closes any dialog the tap opened.
        closeDialogs()

        // A second tap on the chosen slot opens the picker; "sure" sets and stores the picked colour.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle(300)
        val dialog = latestDialog() as ColorPickerDialog
        val picker = dialog.findViewById<ColorPicker>(R.id.color_picker)
        picker.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        picker.layout(0, 0, 900, 800)
        val t = android.os.SystemClock.uptimeMillis()
        // A tap at (500, 200) inside the 900×800 picker selects a colour there.
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 500f, 200f, 0))
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 500f, 200f, 0))
        val picked = picker.getColor()
        // The picked colour must differ from the old one, so the checks below show a real change.
        assertNotEquals(palette[0], picked)
        dialog.findViewById<View>(R.id.sure).performClick()
        idle(300)
        assertEquals(picked, pencil.getColor())
        // The picked colour replaces slot 0 of the stored palette.
        assertEquals(picked, ColorRepository().getColorsByType(ColorRepository.coloringColorsKey())[0])

        // The eyedropper takes the colour of the canvas under a held finger.
        fill(s)
        // Colour of the filled pixel under the fill point.
        val filled = s.canvasView.coloringBitmap!!.let { b -> s.toCanvas(s.at(inside[0], inside[1])).let { b.getPixel(it[0].toInt(), it[1].toInt()) } }
        pen(s, PenEnum.Pencil)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle(300)
        val again = latestDialog() as ColorPickerDialog
        val dropper = again.findViewById<ColorPicker>(R.id.color_picker).apply { measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)); layout(0, 0, 900, 800) }
        // The tap at (800, 730), near the picker's bottom right, is expected to close the dialog
        // for the eyedropper.
        dropper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 800f, 730f, 0))
        dropper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 800f, 730f, 0))
        idle(300)
        assertFalse(again.isShowing)
        // Holds the finger on the filled point for the eyedropper to read.
        s.tap(s.at(inside[0], inside[1]), 400)
        // The pen takes the fully opaque form of the canvas colour.
        assertEquals(filled or (0xff shl 24), pencil.getColor())
    }

    @Test
    fun pinchZoomsAndPansTheCanvasWithinLimits() {
        val s = ready()
        val start = s.canvasView.scaleX
        s.pinch(100f, 300f)
        // The first pinch must more than double the start scale.
        assertTrue(s.canvasView.scaleX > start * 2)
        s.pinch(600f, 10f, shift = 150f)
        // Minimum scale: 72 % of the screen width over the canvas width, e.g. 0.72 when both are
        // 1080 px; the shrinking pinch above must stop exactly there.
        val min = App.instance.resources.displayMetrics.widthPixels * 0.72f / s.canvasView.width
        assertEquals(min, s.canvasView.scaleX, 0.01f)
        s.pinch(200f, 400f, shift = 200f)
        // A pinch with a shift also pans the canvas.
        assertNotEquals(0f, s.canvasView.translationX)
        // A pinch leaves no mark.
        assertFalse(s.view(R.id.top_undo).isEnabled)
    }

    @Test
    fun switchingLayoutsSwapsPensAndLayersBothWays() {
        val s = ready()
        val mode = s.view(R.id.top_skip_mode)
        val res = App.instance.resources
        mode.performClick()
        // Idles 3 s for the layout switch before reading pens.
        idle(3000)
        closeDialogs()
        assertEquals(res.getStringArray(R.array.linePensLightNameArray).toList(), s.pens.map { it.mPenEnum?.name })
        // The line layout hides area control.
        assertNotEquals(View.VISIBLE, s.view(R.id.top_area_ctrl).visibility)
        assertEquals(1, s.pens.count { it.isSelected })
        // Line pens draw on the line layer.
        val before = copy(s.canvasView.lineBitmap!!)
        s.stroke(s.at(0.3f, 0.3f), s.at(0.7f, 0.3f))
        assertNotNull(changed(before, s.canvasView.lineBitmap!!))

        mode.performClick()
        idle(3000)
        closeDialogs()
        // Switching back restores the colouring pens and shows area control again.
        assertEquals(res.getStringArray(R.array.coloringPensLightNameArray).toList(), s.pens.map { it.mPenEnum?.name })
        assertEquals(View.VISIBLE, s.view(R.id.top_area_ctrl).visibility)
        assertEquals(1, s.pens.count { it.isSelected })
    }

    @Test
    fun doneSavesTheImagesAndTheWorkAndOpensSharing() {
        val s = ready()
        fill(s)
        s.view(R.id.top_done).performClick()
        assertTrue(DrawScreen.until(5000) { s.activity.isFinishing })
        val work = WorkRepository().findWorkByPicId(DrawScreen.seed().id)!!
        // The single fill is the only action.
        assertEquals(1, work.actions.size)
        // Mode 2 saves a light, not dark, work.
        assertFalse(work.isDark())
        // The colouring, line and preview images and the thumbnail are all written and non-empty.
        for (path in listOf(work.coloringPath, work.linePath, work.prePath, work.thumbnail)) assertTrue(path, File(path).length() > 0)
        // The picture now points to the work's thumbnail.
        assertEquals(work.thumbnail, DrawScreen.seed().workPath)
        // Done opens sharing for a result.
        assertEquals(ShareActivity::class.java.name, shadowOf(s.activity).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(s.activity.isFinishing)
    }
}
