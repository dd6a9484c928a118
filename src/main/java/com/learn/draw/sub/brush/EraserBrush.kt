/*
 * An eraser that paints dots in the canvas background colour, through a radial gradient fading to
 * a transparent copy of that colour so edges blend softly. The colour comes from the canvasBg
 * theme attribute in initPaint or from setEraseColor; setColor is ignored. buildEraserMask can
 * render guide paths into a bitmap shader. After that, each dot composes the mask with the
 * gradient via DST_IN, painting the mask's pixels scaled by the gradient's alpha; resetMask
 * removes it. setItemScale sets the stroke size that getRadius divides by, so it has to run before
 * drawing.
 */
package com.learn.draw.sub.brush

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.export.SvgPathDrawer
import com.my.fast.scan.R

class EraserBrush(context: Context) : BaseBrush<Action>(context) {
    override fun createAction(): Action {
        return Action(EraserBrush::class.java.name)
    }

    private var strokeSize: Float = 0.0f
    private var eraseColor: Int = 0
    private var maskShader: BitmapShader? = null
    private var edgeColor = 0
    private var radiusScale: Float = 0.0f

    override fun initPaint() {
        paint = Paint().apply {
            isAntiAlias = true
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.FILL
        }
        val typedArray = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg))
        eraseColor = typedArray.getColor(0, 0)
        typedArray.recycle()
        // Keeps the RGB and clears alpha, e.g. 0xFFF5F5F5 becomes 0x00F5F5F5, so the gradient
        // fades out instead of towards transparent black.
        edgeColor = eraseColor and 0xFFFFFF
    }

    override fun isDotDrawn(): Boolean = false

    /**
     * Left empty because the eraser colour comes only from the theme or from setEraseColor.
     */
    override fun setColor(newColor: Int) {
    }

    override fun setItemScale(scale: Float) {
        super.setItemScale(scale)
        strokeSize = scale;
        // Spacing between dots is a third of the radius computed at this scale.
        radiusScale = getRadius() / 3
    }

    fun applyColor() {
        paint.color = eraseColor;
    }

    fun setEraseColor(newColor: Int) {
        eraseColor = newColor
        edgeColor = newColor and 0xFFFFFF
        paint.color = eraseColor
    }

    /** Drops the guide-line mask: later dots erase with the plain gradient. */
    fun resetMask() {
        maskShader = null
        paint.shader = null
    }

    @SuppressLint("ResourceType")
    fun buildEraserMask(
        paths: List<SvgPathDrawer.PathGroup>?,
        endIndex: Int?,
        width: Int,
        height: Int
    ) {
        // Null paths leave any existing mask in place.
        if (paths == null) {
            return
        }

        // The mask covers width by height; with CLAMP tiling, points outside take the nearest
        // border pixel.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 背景色
        val typedArray = context.obtainStyledAttributes(
            null,
            intArrayOf(
                R.attr.canvasBg,
                R.attr.preLineColor
            )
        )
        // Background first so the mask's unlined areas restore the canvas colour.
        canvas.drawColor(typedArray.getColor(0, Color.TRANSPARENT))

        // 绘制 SVG 线条生成 mask
        val svgPaint = Paint().apply {
            color = typedArray.getColor(1, Color.TRANSPARENT)
            strokeWidth = context.resources
                .getDimensionPixelSize(R.dimen.svg_lines_width).toFloat()
            isAntiAlias = true
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
        }
        typedArray.recycle()

        // endIndex is inclusive: null draws only group 0, while 2 draws groups 0, 1 and 2.
        val end = (endIndex ?: 0) + 1
        (0 until end).forEach { i ->
            val pathGroup = paths[i]
            (0 until pathGroup.getPathCount()).forEach { j ->
                canvas.drawPath(pathGroup.getPath(j).getPath(), svgPaint)
            }
        }

        // 转 Shader
        maskShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = maskShader
    }


    override fun drawFirstDot(canvas: Canvas) {
        val x = pointAt(0).x
        val y = pointAt(0).y

        // The first dot uses only the gradient, without the mask, and the gradient replaces any
        // mask shader left on the paint.
        paint.shader = RadialGradient(
            x, y, getRadius(),
            intArrayOf(eraseColor, edgeColor),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(x, y, getRadius(), paint)
        updateBounds(x, y, getRadius())
    }

    override fun drawDotScaled(canvas: Canvas, x: Float, y: Float, factor: Float) {
        val radius = getRadius()
        val gradient = RadialGradient(
            x, y, radius,
            intArrayOf(eraseColor, edgeColor),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        if (maskShader != null) {
            // DST_IN keeps the mask pixels weighted by the gradient alpha: opaque mask colour at
            // the centre, fading to nothing at the radius.
            paint.shader = ComposeShader(maskShader!!, gradient, PorterDuff.Mode.DST_IN)
        } else {
            paint.shader = gradient
        }
        canvas.drawCircle(x, y, getRadius(), paint)
        updateBounds(x, y, getRadius())
    }

    override fun getDrawSpacing(): Float = radiusScale * scale
    override fun getRadius(): Float {
        // Radius shrinks as strokeSize grows: 16dp as 48px, strokeSize 2 and scale 1 give 24px.
        return context.resources.getDimension(R.dimen.dimen_16dp) / strokeSize * scale
    }


}
