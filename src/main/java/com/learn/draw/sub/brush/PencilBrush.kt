/*
 * Bitmap brush that stamps the brush_pencil drawable. Each stamp is rotated at random about its
 * centre, and spacing and size follow the brush scale.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R
import java.util.Random

/**
 * 铅笔，基于位图笔刷引擎。
 *
 * 使用 brush_pencil 位图，每个印章随机旋转，尺寸比例为缩放的 0.3 倍。
 */
class PencilBrush(context: Context) : BitmapBrush<Action>(context) {

    override fun createAction(): Action = Action(PencilBrush::class.java.name)
    override fun getDrawableId(): Int {
        return R.drawable.brush_pencil
    }

    override fun getSizeRatio(): Float {
        return 0.3f * scale
    }

    override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, scale: Float) {
        var i = halfWidth.toFloat()
        var j = dpSize
        // dpSize is truncated to an Int, with a floor of 1, and is used only as extra margin in
        // updateBounds.
        val k: Int = if (j.toInt() > 0) {j.toInt() } else { 1 }
        j = k.toFloat()
        // getSizeRatio already includes the brush's scale field, and the scale parameter
        // multiplies again: halfWidth 50, field scale 1 and parameter 0.5 give a half-size of 7.5.
        i = i * getSizeRatio() * scale
        canvas.save()
        // save and restore confine this random 0–359 degree rotation to the one stamp.
        canvas.rotate((Random().nextInt(360)).toFloat(), x, y)
        dstRect.set(x -i, y -i, x + i, y + i)
        canvas.drawBitmap(bitmap!!, srcRect, dstRect, null)
        canvas.restore()
        updateBounds(x, y, i +j)
    }

    override fun getDrawSpacing(): Float {
        return dpSize * scale
    }
}
