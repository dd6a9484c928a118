/*
 * Fills its whole area with either a solid color or a five-stop vertical gradient, then optionally
 * draws a marker on top: a check-mark bitmap or a small square outline. setColor and setColorful
 * set both the fill and the marker color in the shared paint, picking white or black by brightness
 * so the marker stays visible. setType picks the marker kind, and onDraw reads all of this state
 * on each pass.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Shader
import android.view.View

import com.my.fast.scan.R

class ColorItemView(context: Context) : View(context) {
    /**
     * Side length in pixels of the square marker drawn for TYPE_RECT.
     */
    private val rectSize: Int
    private val paint = Paint()
    private var type: Int = TYPE_NONE
    /**
     * Cached copy of the check-mark image; it is created on the first TYPE_BITMAP draw and reused
     * on later draws.
     */
    private var selectedBitmap: Bitmap? = null
    private var colorful = false

    private var color = Color.BLACK; // 默认黑色

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.dimen_2dp).toFloat()
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        rectSize = resources.getDimensionPixelSize(R.dimen.dimen_12dp)
    }

    fun getType(): Int {
        return type
    }

    override fun onDraw(canvas: Canvas?) {
        if (colorful) {
            val colors = intArrayOf(
                -850312, -40123, -11775, -8853760, -13525533
            )
            val gradient = Paint()
            val gradientShader: Shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(), colors,
                floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f), Shader.TileMode.REPEAT
            )
            gradient.setShader(gradientShader)
            // drawPaint covers the whole canvas, and the gradient spans the view's height from top
            // to bottom.
            canvas?.drawPaint(gradient)
        } else {
            canvas?.drawColor(color)
        }

        if (type == TYPE_BITMAP) {
            if (selectedBitmap == null) {
                val source = BitmapFactory.decodeResource(
                    resources, R.drawable.color_selected
                )
                // The decoded resource is copied into a new ARGB_8888 bitmap because a Canvas can
                // only draw into a mutable bitmap, and resource bitmaps are decoded immutable by
                // default.
                selectedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888)
                val canvas1 = Canvas(selectedBitmap!!)
                canvas1.drawBitmap(source, 0F, 0F, null)
            }
            // Tint the check mark with the contrast color
            val canvas1 = Canvas(selectedBitmap!!)
            // SRC_IN keeps each pixel's alpha and replaces only its color, so re-tinting the
            // cached bitmap on every draw keeps the check-mark shape.
            canvas1.drawColor(paint.color, PorterDuff.Mode.SRC_IN)

            if (canvas != null) {
                // Centers the bitmap: a 40 px canvas and a 24 px bitmap give an offset of 8 on
                // that axis.
                val dx = (canvas.width - selectedBitmap!!.width) / 2f
                val dy = (canvas.height - selectedBitmap!!.height) / 2f
                canvas.drawBitmap(selectedBitmap!!, dx, dy, null)
            }
        } else if (type == TYPE_RECT) {
            // With a 40 px wide view and a 12 px square, left is 14 and right is 26; the paint is
            // in STROKE style, so only the outline is drawn.
            val left = (this.width - rectSize) / 2
            val top = (this.height - rectSize) / 2
            val right = (this.width + rectSize) / 2
            val bottom = (this.height + rectSize) / 2
            val rect = Rect(left, top, right, bottom)
            canvas?.drawRect(rect, paint)
        }
    }

    fun setColor(color: Int) {
        colorful = false
        // Perceived brightness decides between a white or black marker
        val gray = (30 * Color.red(color) + 59 * Color.green(
            color
        ) + 11 * Color.blue(color) + 50) / 100

        // Only very light colors, with a gray of 224 or more, get a black marker; yellow at 227
        // does, while mid-tones get white.
        paint.color = if (gray < 224) Color.WHITE else Color.BLACK

        this.color = color
        postInvalidate()
    }

    fun setColorful() {
        colorful = true
        // The gradient fill always gets a white marker.
        paint.color = Color.WHITE
        postInvalidate()
    }

    fun setType(type: Int) {
        // Takes effect on the next draw; unlike setColor this does not request one.
        this.type = type
    }

    companion object {
        val TYPE_NONE: Int = 0
        val TYPE_BITMAP: Int = 1
        val TYPE_RECT: Int = 2
    }
}
