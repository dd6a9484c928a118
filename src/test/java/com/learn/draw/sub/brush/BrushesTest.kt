package com.learn.draw.sub.brush

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ContextThemeWrapper
import com.learn.draw.sub.App
import com.learn.draw.sub.config.BrushFactory
import com.learn.draw.sub.data.Point
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Every brush class, built by name as the painting worker builds it, and driven with its point sequence. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushesTest {
    private val classes = listOf(
        LineBrush::class, LineBrush2::class, GlowLineBrush::class, GlowLine2Brush::class, GestureLineBrush::class,
        GlowGestureLineBrush::class, PathSmoothBrush::class, PathSmoothBrush2::class, PencilBrush::class,
        CrayonBrush::class, MarkerBrush::class, EraserBrush::class,
    )

    /** As PaintTask runs a stroke: first point, then each new point drawn, then end and a last draw. */
    private fun stroke(brush: BaseBrush<*>, canvas: Canvas, points: List<Point>) {
        brush.setLineBrush(true)
        brush.setItemScale(1f)
        brush.setColor(Color.RED)
        (brush as? EraserBrush)?.resetMask()
        brush.addPoint(points[0])
        for (p in points.drop(1)) if (brush.addPoint(p)) brush.drawStroke(canvas)
        brush.endStroke()
        brush.drawStroke(canvas)
    }

    @Test
    fun eachBrushDrawsAlongThePointsAndInsideTheBoundsItReports() {
        val themed = ContextThemeWrapper(App.instance, R.style.DrawLightTheme)
        // A straight, evenly timed stroke from (100, 200) to (300, 200).
        val points = (0..40).map { Point(100f + it * 5f, 200f, 1000L + it * 16L) }
        for (cls in classes) {
            val brush = BrushFactory.createBrush(themed, cls.java.name)!!
            val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
            stroke(brush, Canvas(bitmap), points)
            val name = cls.simpleName
            val px = IntArray(400 * 400).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 400) }
            val painted = px.indices.filter { px[it] ushr 24 != 0 }
            assertTrue("$name painted nothing", painted.isNotEmpty())
            // Along the line, and nowhere far from it.
            for (x in listOf(150, 200, 250)) assertTrue("$name missed x=$x", (185..215).any { px[it * 400 + x] ushr 24 != 0 })
            assertTrue("$name painted far off the stroke", painted.all { it / 400 in 150..250 && it % 400 in 50..350 })
            // The undo step is cropped to the reported bounds, so nothing painted may lie outside them.
            val outside = painted.filter { it % 400 < brush.minX.toInt() || it % 400 > brush.maxX || it / 400 < brush.minY.toInt() || it / 400 > brush.maxY }
            assertEquals("$name painted outside its bounds ${brush.minX}..${brush.maxX} x ${brush.minY}..${brush.maxY}", 0, outside.size)
        }
    }

    @Test
    fun eachBrushDrawsTheLastSegmentUpToTheFinalPoint() {
        val themed = ContextThemeWrapper(App.instance, R.style.DrawLightTheme)
        // Even steps from (100, 200) to (200, 200), then one long last step to (300, 200).
        val points = (0..20).map { Point(100f + it * 5f, 200f, 1000L + it * 16L) } + Point(300f, 200f, 1352L)
        // The path-smooth pens redraw a smoothed copy of all the points, which rounds off a long last step.
        for (cls in classes - listOf(PathSmoothBrush::class, PathSmoothBrush2::class)) {
            val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
            stroke(BrushFactory.createBrush(themed, cls.java.name)!!, Canvas(bitmap), points)
            assertTrue("${cls.simpleName} stopped short of the end", (185..215).any { bitmap.getPixel(290, it) ushr 24 != 0 })
        }
    }

    @Test
    fun rulerPensStraightenAWobblyStroke() {
        val themed = ContextThemeWrapper(App.instance, R.style.DrawLightTheme)
        // A line from (100, 200) to (300, 200) that wobbles 3 px up and down.
        val points = (0..40).map { Point(100f + it * 5f, 200f + 3f * Math.sin(it * Math.PI / 2).toFloat(), 1000L + it * 16L) }
        for (cls in listOf(GestureLineBrush::class, GlowGestureLineBrush::class)) {
            val brush = BrushFactory.createBrush(themed, cls.java.name)!!
            val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
            stroke(brush, Canvas(bitmap), points)
            // What stays is one straight band through y 200 from end to end: every column is painted over the same rows.
            val bands = (120..280).map { x -> (0 until 400).filter { y -> bitmap.getPixel(x, y) ushr 24 != 0 }.let { it.first()..it.last() } }
            assertTrue(cls.simpleName, bands.all { 200 in it && it == bands[0] })
        }
    }
}
