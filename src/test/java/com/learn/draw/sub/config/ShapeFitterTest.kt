/*
 * Feeds ShapeFitter.fit synthetic strokes and checks the FitResult's center, bounds and path.
 * Native graphics mode makes Path and Region do real geometry, so inside rasterises the path into
 * a Region and tests single pixels. polygon builds closed strokes from corner lists.
 */
package com.learn.draw.sub.config

import android.graphics.Region
import com.learn.draw.sub.data.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.sin

/** The gesture-line rule: a stroke becomes an ellipse, a closed polygon through its corners, or a straight line. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapeFitterTest {
    /**
     * The clip is ±1000, so only the path's part within that box is rasterised; contains tests one
     * integer pixel.
     */
    private fun inside(fit: ShapeFitter.FitResult, x: Int, y: Int) =
        Region().apply { setPath(fit.path, Region(-1000, -1000, 1000, 1000)) }.contains(x, y)

    /** Goes through the corners in order, a few points per side, and back to the start. */
    private fun polygon(vararg corners: Point): ArrayList<Point> {
        // Ten points per side at s/10 of the way; for side (0,0)→(200,0) that is x = 0, 20, … 180.
        // The added copy of the first corner closes the stroke.
        val points = ArrayList<Point>()
        for (i in corners.indices) {
            val a = corners[i]
            val b = corners[(i + 1) % corners.size]
            for (s in 0 until 10) points.add(Point(a.x + (b.x - a.x) * s / 10, a.y + (b.y - a.y) * s / 10))
        }
        points.add(corners[0].copy())
        return points
    }

    @Test
    fun roundStrokeFitsAnEllipseAroundItsMiddle() {
        // 41 points at steps of π/20 from 0 to 2π, radius 100 around (200,200), so the last point
        // meets the first and the width is the 200 diameter.
        val circle = ArrayList((0..40).map { val a = it * Math.PI / 20; Point((200 + 100 * cos(a)).toFloat(), (200 + 100 * sin(a)).toFloat()) })
        val fit = ShapeFitter.fit(circle)
        assertEquals(200f, fit.center.x, 0.5f)
        assertEquals(200f, fit.center.y, 0.5f)
        assertEquals(200f, fit.bounds.width(), 1f)
        // (110,110) lies in the bounding box but about 127 from the center, past the radius of
        // 100.
        assertTrue(inside(fit, 200, 200) && !inside(fit, 110, 110))
    }

    @Test
    fun closedStrokeWithCornersFitsThePolygonOfItsCorners() {
        val square = ShapeFitter.fit(polygon(Point(0f, 0f), Point(200f, 0f), Point(200f, 200f), Point(0f, 200f)))
        assertTrue(inside(square, 190, 190) && inside(square, 10, 190))
        val triangle = ShapeFitter.fit(polygon(Point(0f, 0f), Point(200f, 0f), Point(100f, 200f)))
        assertTrue(inside(triangle, 100, 100))
        // At y = 190 the triangle toward apex (100,200) spans only about x 95 to 105, so (190,190)
        // and (10,190) fall outside it, unlike the square.
        assertFalse(inside(triangle, 190, 190) || inside(triangle, 10, 190))
    }

    @Test
    fun openOrShortStrokeFitsTheLineFromFirstToLastPoint() {
        // Points (10i, 5i + i % 2) for i = 0 to 20 wobble by 1 and end at (200,100).
        val wobbly = ShapeFitter.fit(ArrayList((0..20).map { Point(it * 10f, it * 5f + it % 2) }))
        assertEquals(0f, wobbly.bounds.left, 0f)
        assertEquals(200f, wobbly.bounds.right, 0f)
        assertEquals(100f, wobbly.bounds.bottom, 0f)
        // A line has no area, so even (100,50), the point at i = 10, is not inside.
        assertTrue(wobbly.path.isEmpty.not() && !inside(wobbly, 100, 50))
        val short = ShapeFitter.fit(arrayListOf(Point(100f, 0f), Point(50f, 10f), Point(0f, 40f)))
        // The bounds are the box from the first point (100,0) to the last (0,40).
        assertEquals(listOf(0f, 0f, 100f, 40f), short.bounds.run { listOf(left, top, right, bottom) })
    }
}
