/*
 * A bitmap brush that stamps the labi drawable as crayon texture, jittering and rotating each
 * stamp around the stroke point and growing the dirty bounds to cover it.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R
import java.util.Random

class CrayonBrush(context: Context) : BitmapBrush<Action>(context) {
    override fun createAction(): Action = Action(CrayonBrush::class.java.name)

    public override fun getDrawableId(): Int = R.drawable.labi

    override fun getSizeRatio(): Float = .3f * scale

    override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, factor: Float) {
        val bitmapSize = halfWidth * getSizeRatio() * factor
        // Jitter half-range is 70% of the radius rounded, at least 1; radius 5 gives (3.5+0.5) →
        // 4, so offsets fall in -4..3.
        val dr = (getRadius() * .7f + .5f).toInt()
        val max = (if (dr > 0) dr else 1)
        // Seeding from the coordinate makes a given x or y yield the same offset on each redraw,
        // unlike the unseeded rotation below.
        val randomX = Random((x.toInt() shl 10).toLong())
                .nextInt(max * 2).toFloat() + x - max.toFloat()
        val randomY = Random((y.toInt() shl 10).toLong())
                .nextInt(max * 2).toFloat() + y - max.toFloat()
        canvas.save()
        canvas.rotate(Random().nextInt(360).toFloat(), x, y)
        dstRect.set(randomX - bitmapSize, randomY - bitmapSize, randomX + bitmapSize, randomY + bitmapSize)
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
        canvas.restore()
        // Bounds pad by stamp size plus the maximum jitter.
        updateBounds(x, y, bitmapSize + max.toFloat())
    }

    override fun getDrawSpacing(): Float = getRadius() * scale


}
