/*
 * Draws 90x65 test pictures and scores copies with SimilarityCalc.similarity(palette, background,
 * picture, copy). The tests fix the scale: an exact copy scores 100000 and an all-background copy
 * 0. Dropping a colour lowers the score, and moving every shape lowers it further.
 */
package com.learn.draw.sub.config

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The perfect-draw score: the copy against the picture, both 90x65, background colour left out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimilarityCalcTest {
    /**
     * White is both a palette entry and the background passed to similarity.
     */
    private val palette = intArrayOf(Color.RED, Color.BLUE, Color.WHITE)

    /** White, with a red block and, unless left out, a blue square inside it; dx moves both. */
    private fun picture(red: Boolean = true, blue: Boolean = true, dx: Float = 0f): Bitmap {
        val bitmap = Bitmap.createBitmap(90, 65, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            // Red covers 50x35 from (20,15); blue covers 10x10 from (40,25). With dx = 15 the red
            // block reaches x = 85, still inside the 90-pixel width.
            if (red) drawRect(20f + dx, 15f, 70f + dx, 50f, Paint().apply { color = Color.RED })
            if (blue) drawRect(40f + dx, 25f, 50f + dx, 35f, Paint().apply { color = Color.BLUE })
        }
        return bitmap
    }

    private fun score(copy: Bitmap) = SimilarityCalc.similarity(palette, Color.WHITE, picture(), copy)

    @Test
    fun exactCopyScoresFullAndBlankScoresNothing() {
        assertEquals(100000, score(picture()))
        assertEquals(0, score(picture(red = false, blue = false)))
    }

    @Test
    fun missingColourAndMisplacedShapesLowerTheScore() {
        val missingBlue = score(picture(blue = false))
        val shifted = score(picture(dx = 15f))
        assertTrue(missingBlue in 1 until 100000)
        // The shifted copy must score above 0 but below the copy missing only the blue square.
        assertTrue(shifted in 1 until missingBlue)
    }
}
