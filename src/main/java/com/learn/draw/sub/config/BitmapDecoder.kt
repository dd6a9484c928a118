package com.learn.draw.sub.config

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG

/**
 * Renders SVG text into a bitmap of the given size, letterboxed; null when it cannot be read.
 */
object BitmapDecoder {

    /** For a picture's content, which is stored encrypted. */
    fun decodeSquare(content: String, width: Int, height: Int): Bitmap? {
        val svg = try {
            DesBase64Util.decryptString(content)
        } catch (e: Exception) {
            null
        } ?: return null
        return decode(svg, width, height)
    }

    fun decodeScaled(src: String?, width: Int, height: Int): Bitmap? = decode(src, width, height)

    fun decode(src: String?, width: Int, height: Int): Bitmap? {
        if (src == null || width <= 0 || height <= 0) return null
        return try {
            val svg = SVG.getFromString(src)
            svg.documentPreserveAspectRatio = PreserveAspectRatio.LETTERBOX
            // A picture that gives its own width and height is still fitted to the bitmap.
            svg.setDocumentWidth("100%")
            svg.setDocumentHeight("100%")
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, width.toFloat(), height.toFloat()))
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
