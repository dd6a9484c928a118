/*
 * An ImageView that stacks its own image between bitmap layers stretched to the full view. A
 * colour layer goes below, then a mask tinted through a colour matrix, then an untinted top layer.
 * The layers come from built-in drawables when the first attribute of its styleable is true.
 * Otherwise they come from setResBitmap, which also keeps a canvas on a private copy of the colour
 * layer for setColor.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView
import com.learn.draw.sub.R.styleable
import com.my.fast.scan.R

class CoverImageView : ImageView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // This body runs after the property initialisers below, so the bitmaps and srcRect set by
        // applyAttributes are not reset to their defaults.
        applyAttributes(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        val a = context.theme.obtainStyledAttributes(attrs, styleable.CoverImageView, 0, 0)
        try {
            val enable = a.getBoolean(0, false)
            if (enable) {
                topBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
                maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
                colorBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_color)
                colorBitmap?.let { srcRect = Rect(0, 0, it.width, it.height) }
            }
        } finally {
            a.recycle()
        }
    }

    private val paint = Paint().apply {
        isFilterBitmap = true
    }
    private var srcRect = Rect()
    private val dstRect = Rect()

    private var maskBitmap: Bitmap? = null
    private var topBitmap: Bitmap? = null

    private var colorBitmap: Bitmap? = null
    private var colorMatrix = ColorMatrix()

    private var canvas: Canvas? = null

    init {
        scaleType = ScaleType.FIT_XY
    }

    override fun onDraw(canvas: Canvas) {
        // srcRect comes from the colour layer's size and is used for the mask and top layers too,
        // so all three are expected to share dimensions.
        dstRect.set(0, 0, canvas?.width ?: 0, canvas?.height ?: 0)

        if (colorBitmap != null) {
            paint.colorFilter = null
            canvas?.drawBitmap(colorBitmap!!, srcRect, dstRect, paint)
        }

        super.onDraw(canvas)
        if (maskBitmap != null) {
            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            canvas?.drawBitmap(maskBitmap!!, srcRect, dstRect, paint)
        }
        if (topBitmap != null) {
            paint.colorFilter = null
            canvas?.drawBitmap(topBitmap!!, srcRect, dstRect, paint)
        }
    }

    fun setColor(color: Int) {
        // Only acts after setResBitmap has created the canvas. SRC_IN fills the copied colour
        // layer with color wherever it has alpha, keeping its transparency.
        canvas?.drawColor(color, PorterDuff.Mode.SRC_IN)
        val red = Color.red(color) / 255.0f
        val green = Color.green(color) / 255.0f
        val blue = Color.blue(color) / 255.0f
        // Scales each channel of the mask by the colour's component and keeps alpha; for
        // 0xFF808080 every factor is 128/255, about 0.5. Nothing here invalidates, so the change
        // shows on the next draw.
        colorMatrix.set(floatArrayOf(
            red, 0f, 0f, 0f, 0f,
            0f, green, 0f, 0f, 0f,
            0f, 0f, blue, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
    }

    fun setResBitmap(topBitmap: Bitmap, maskBitmap: Bitmap, colorBitmap: Bitmap) {
        this.topBitmap = topBitmap
        this.maskBitmap = maskBitmap
        // A Canvas needs a mutable bitmap, so the colour layer is copied and the caller's bitmap
        // is left untouched.
        this.colorBitmap = Bitmap.createBitmap(colorBitmap.width, colorBitmap.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(this.colorBitmap!!)
        canvas?.drawBitmap(colorBitmap, 0f, 0f, null)

        srcRect = Rect(0, 0, colorBitmap.width, colorBitmap.height)
    }
}
