/*
 * Stamps a glowing stroke as dots: a translucent radial halo is tinted with the current color and
 * placed under existing pixels, then a white core is drawn on top. initPaint has to run first,
 * since drawFirstDot and drawDotScaled dereference glowPaint with !!. The opening point gets three
 * halo passes, and later dots redraw the halo only on some counts of frameCount.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

/**
 * 发光线条（color2 控制光晕颜色）。
 *
 * [drawFirstDot] 中：以 10dp 半径、stops [0,0.2,1] 的径向渐变光晕叠画三次，再画中心白点。
 * [drawDotScaled] 中：每隔若干个点补画一次光晕，然后绘制中心 dot。
 */
class GlowLineBrush(context: Context) : BaseBrush<Action>(context) {

    private val glowRadius = context.resources.getDimension(R.dimen.dimen_10dp)
    private val dotRadius = context.resources.getDimension(R.dimen.dimen_1dp) * 1.2f
    private var linePaint: Paint? = null
    private var glowPaint: Paint? = null

    override fun createAction(): Action = Action(GlowLineBrush::class.java.name)

    override fun initPaint() {
        super.initPaint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE

        linePaint = Paint().apply {
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            isDither = true
        }

        glowPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
            // DST_OVER composites the halo behind pixels already drawn, which keeps the white core
            // visible above it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        }
    }

    override fun isTapered(): Boolean = true
    override fun isDotDrawn(): Boolean = false

    override fun setColor(color: Int) {
        action.color = color
        linePaint?.color = color
    }

    override fun drawFirstDot(canvas: Canvas) {
        val x = pointAt(0).x
        val y = pointAt(0).y
        // The RGB of color is kept and its alpha is forced to 0x66 for stops 0 and 0.2, then fades
        // to zero alpha at the edge; CLAMP leaves everything past glowRadius transparent.
        glowPaint!!.shader = RadialGradient(
            x, y, glowRadius,
            intArrayOf(color and 0x00ffffff or 0x66000000, color and 0x00ffffff or 0x66000000, color and 0x00ffffff),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        // Three passes are needed because each DST_OVER pass adds opacity only where the canvas is
        // still partly transparent.
        for (i in 0..2) {
            canvas.drawCircle(x, y, glowRadius, glowPaint!!)
        }
        canvas.drawCircle(x, y, dotRadius, paint)
        updateBounds(x, y, glowRadius)
    }

    override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, scale: Float) {
        // Example: with scale 1, dots with frameCount 0 and 1 get a halo, two of each six; with
        // scale 2 only frameCount 0 does.
        if (frameCount * scale <= 1.0f) {
            glowPaint?.shader = RadialGradient(
                x, y, glowRadius * scale,
                intArrayOf(color and 0x00ffffff or 0x22000000, color and 0x00ffffff or 0x22000000, color and 0x00ffffff),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x, y, glowRadius * scale, glowPaint!!)
        }
        canvas.drawCircle(x, y, dotRadius * scale, paint)
        // frameCount cycles through 0..5; the glow is only redrawn while frameCount * scale <= 1.
        frameCount = if (frameCount <= 4) frameCount + 1 else 0
        // The bounds margin is the scaled halo radius rather than the dot radius, so the glow is
        // not clipped from the updated area.
        updateBounds(x, y, glowRadius * scale)
    }

    /**
     * Shared by every drawDotScaled call and never reset here, so it runs on across strokes.
     */
    private var frameCount = 0
}
