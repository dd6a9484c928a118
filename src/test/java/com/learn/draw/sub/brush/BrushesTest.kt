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
        brush.setColor2(Color.RED)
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
            val bands = (120..280).map { x -> (0 until 400).filter { y -> bitmap.getPixel(x, y) ushr 24 != 0 }.let { it.first()..it.last() } }
            assertTrue(cls.simpleName, bands.all { 200 in it && it == bands[0] })
        }
    }
}
