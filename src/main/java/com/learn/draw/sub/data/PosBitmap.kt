/*
 * Places a bitmap at an x, y offset and flags it as an eraser or not. hitTest maps a touch into
 * the bitmap's own pixel coordinates and reports a hit only on a non-transparent pixel. Equality
 * and hashing use all four fields.
 */
package com.learn.draw.sub.data

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.floor

class PosBitmap(
    val x: Float,
    val y: Float,
    val bitmap: Bitmap,
    val isEraser: Boolean
) {
    /**
     * 点选测试
     */
    fun hitTest(touchX: Float, touchY: Float): Boolean {
        // The touch is shifted into bitmap coordinates and floored, so -0.5 maps to -1, which
        // the >= 0 check rejects.
        val x = floor(touchX - x).toInt()
        val y = floor(touchY - y).toInt()
        // Bounds are checked before getPixel, so it is only reached with coordinates inside the
        // bitmap, and a pixel with alpha 0 counts as a miss.
        return x >= 0 && x < bitmap.width && y >= 0 && y < bitmap.height
                && Color.alpha(bitmap.getPixel(x, y)) != 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PosBitmap) return false
        if (x != other.x) return false
        if (y != other.y) return false
        // The bitmap is compared with its own equals, and hashCode mixes in the same four fields
        // with the factor 31.
        if (bitmap != other.bitmap) return false
        if (isEraser != other.isEraser) return false
        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + bitmap.hashCode()
        result = 31 * result + if (isEraser) 1 else 0
        return result
    }

    override fun toString(): String {
        return "PosBitmap(x=$x, y=$y, bitmap=$bitmap, isEraser=$isEraser)"
    }
}
