/*
 * A glowing line brush whose dots are white core circles over soft halos tinted by the action
 * colour. The halos go behind existing pixels through DST_OVER. Like GestureLineBrush, it tries
 * ShapeFitter once the stroke ends. A fitted shape is redrawn by walking the path with
 * PathMeasure, laying halos every 4px and cores every 1px. A failed fit keeps the freehand stroke
 * and records the action as GlowLineBrush. glowPaint is created in initPaint and forced with !! in
 * the draw methods, so initPaint has to run before any drawing.
 */
package com.learn.draw.sub.brush

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.config.ShapeFitter
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

class GlowGestureLineBrush(context: Context) : BaseBrush<Action>(context) {
    override fun createAction(): Action {
        return Action(GlowGestureLineBrush::class.java.name)
    }

    private var linePaint: Paint? = null
    private var glowPaint: Paint? = null
    private val glowRadius: Float
    private val strokeRadius: Float
    private var frameCount = 0
    init {
        this.glowRadius = context.resources.getDimension(R.dimen.dimen_10dp)
        // The core radius is 1.2 × 1dp, much smaller than the 10dp halo.
        this.strokeRadius = context.resources.getDimension(R.dimen.dimen_1dp) * 1.2f
    }

    override fun isTapered(): Boolean {
        return true
    }

    public override fun initPaint() {
        super.initPaint()
        paint.setStyle(Paint.Style.FILL)
        paint.setColor(Color.WHITE)

        linePaint = Paint()
        linePaint!!.setAntiAlias(true)
        linePaint!!.setStrokeJoin(Paint.Join.ROUND)
        linePaint!!.isDither = true

        glowPaint = Paint()
        glowPaint!!.setStyle(Paint.Style.FILL)
        glowPaint!!.setColor(Color.RED)
        // The red colour does not show: every draw sets a gradient shader first, and DST_OVER puts
        // each halo under pixels already drawn, so halos never cover earlier cores.
        glowPaint!!.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OVER))
    }

    override fun isDotDrawn(): Boolean {
        return false
    }

    public override fun setColor(newColor: Int) {
        // Halos read the tint through color, while the core paint stays white.
        action.color = newColor
        linePaint?.color = color
    }

    fun drawGesture(gesturePath: ShapeFitter.FitResult, canvas: Canvas?) {
        canvas?.save()

        val measure: PathMeasure = PathMeasure(gesturePath.path, false)
        val distance = measure.getLength()
        var distanceMoved = 0f

        val pos = FloatArray(2)
        canvas?.rotate(gesturePath.angle, gesturePath.center.x, gesturePath.center.y)
        // Halo gradients hold alpha 0x22 from the centre to 20% of the radius, then fade to alpha
        // 0 at the edge, in the colour's RGB.
        while (distanceMoved < distance) {
            measure.getPosTan(distanceMoved, pos, null)
            // 绘制发光效果
            glowPaint?.shader = RadialGradient(
                pos[0],
                pos[1],
                glowRadius,
                intArrayOf(
                    0x22000000 or (color and 0x00FFFFFF),
                    0x22000000 or (color and 0x00FFFFFF),
                    0x00000000 or (color and 0x00FFFFFF)
                ),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )

            canvas?.drawCircle(pos[0], pos[1], glowRadius, glowPaint!!)
            // A 100px path gets halos at 0, 4, …, 96; the loop stops short of the end, which is
            // drawn separately below.
            distanceMoved += 4f
        }

        // 绘制发光效果
        measure.getPosTan(distance, pos, null)
        glowPaint?.shader = RadialGradient(
            pos[0],
            pos[1],
            glowRadius,
            intArrayOf(
                0x22000000 or (color and 0x00FFFFFF),
                0x22000000 or (color and 0x00FFFFFF),
                0x00000000 or (color and 0x00FFFFFF)
            ),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )

        canvas?.drawCircle(pos[0], pos[1], glowRadius, glowPaint!!)

        distanceMoved = 0f
        // Cores go at 1px steps so they overlap into a solid line.
        while (distanceMoved < distance) {
            measure.getPosTan(distanceMoved, pos, null)
            canvas?.drawCircle(pos[0], pos[1], strokeRadius, paint)
            distanceMoved += 1f
        }

        measure.getPosTan(distance, pos, null)
        canvas?.drawCircle(pos[0], pos[1], strokeRadius, paint)
        canvas?.restore()
    }

    override fun drawStroke(canvas: Canvas?) {
        if (isEnded) {
            val gesturePath = ShapeFitter.fit(strokePoints)
            if (gesturePath == null) {
                super.drawStroke(canvas)

                // Records the action under GlowLineBrush for the kept freehand stroke.
                action.brushName =   (GlowLineBrush::class.java.name)
            } else {
                canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
                drawGesture(gesturePath, canvas)
                // Padding by glowRadius covers the halos around the fitted path.
                minX = gesturePath.bounds.left - glowRadius
                maxX = gesturePath.bounds.right + glowRadius
                minY = gesturePath.bounds.top - glowRadius
                maxY = gesturePath.bounds.bottom + glowRadius
            }
        } else {
            super.drawStroke(canvas)
        }
    }

    public override fun drawFirstDot(canvas: Canvas) {
        val x = pointAt(0).x
        val y = pointAt(0).y
        // 绘制发光效果
        glowPaint!!.shader = RadialGradient(
            x, y, glowRadius,
            intArrayOf(0x66000000 or (color and 0x00FFFFFF), 0x66000000 or (color and 0x00FFFFFF), 0x00000000 or (color and 0x00FFFFFF)),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        // Three halo draws at alpha 0x66 make the stroke start brighter than the 0x22 halos along
        // the line.
        for (i in 0..2) {
            canvas.drawCircle(x, y, glowRadius, glowPaint!!)
        }

        canvas.drawCircle(x, y, strokeRadius, paint)
        updateBounds(x, y, glowRadius)
    }

    public override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, factor: Float) {
        // The halo draws only when frameCount × factor ≤ 1: at factor 1 that is frameCount 0 and
        // 1, two of every six dots; at factor 0.5 it is frameCount 0 to 2.
        val currentSize = frameCount * factor

        if (currentSize <= 1f) {
            glowPaint?.shader = RadialGradient(
                x, y, glowRadius * factor,
                intArrayOf(
                    0x22000000 or (color and 0x00FFFFFF),
                    0x22000000 or (color and 0x00FFFFFF),
                    0x00000000 or (color and 0x00FFFFFF)
                ),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )

            canvas.drawCircle(x, y, glowRadius * factor, glowPaint!!)
        }
        // 绘制线条
        canvas.drawCircle(x,y, strokeRadius * factor, paint)

        // frameCount cycles 0,1,2,3,4,5 then back to 0.
        frameCount = if (frameCount > 4) 0 else frameCount + 1

        // Bounds pad by the scaled halo radius even on dots drawn without a halo.
        updateBounds(x, y, glowRadius * factor)
    }
}
