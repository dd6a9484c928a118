/*
 * Keeps a layer of stickers stamped into one square offscreen bitmap, which onDraw copies to the
 * screen. addChartlet builds a randomly sized and rotated sticker at a touch, and setData rebuilds
 * stickers from saved entries. Both append to two parallel lists, chartlets for the placed bitmaps
 * and data for the saved entries, so that index i in one matches index i in the other.
 * eraseChartlet and undoLast remove one pair and repaint the remaining stickers in list order.
 */
package com.learn.draw.sub.painting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View

import com.learn.draw.sub.adapter.ChartletAdapter
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.ChartletEnum

import java.util.Random
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ChartletView(context: Context, size: Int) : View(context) {

    /**
     * Placed bitmaps in drawing order, with the last one on top; positions are touch coordinates
     * multiplied by scale.
     */
    private val chartlets = arrayListOf<PosBitmap>()
    /**
     * Saved entries hold the unscaled touch point, the sticker's indexNum and the seed time.
     */
    val data = arrayListOf<ChartletData>()

    var bitmap: Bitmap? = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    var canvas: Canvas? = Canvas(bitmap!!)

    var destroyed = false

    companion object {
        /**
         * Trim [bitmap] transparent border
         */
        fun trimBitmap(bitmap: Bitmap): Bitmap {
            // Finds the smallest box around every pixel with nonzero alpha. It scans columns left
            // to right, then columns right to left, then rows above and below the bounds seen so
            // far. Example with opaque pixels at (2,5), (2,9) and (4,1): the left pass gives left
            // 2 with top and bottom 5, the right pass gives right 4 and top 1, and the bottom pass
            // finds (2,9), so bottom is 9. The crop is 3 by 9 at (2,1).
            var top = 0
            var bottom = 0
            var left: Int
            var right: Int
            var find: Boolean
            // left
            find = false
            left = bitmap.width - 1
            right = 0
            top = bitmap.height - 1
            bottom = 0
            for (i in 0 until bitmap.width) {
                for (j in 0 until bitmap.height) {
                    if (Color.alpha(bitmap.getPixel(i, j)) != 0) {
                        left = i
                        top = j
                        bottom = j
                        find = true
                        break
                    }
                }
                if (find) break
            }
            // right
            find = false
            for (i in bitmap.width - 1 downTo left + 1) {
                for (j in 0 until bitmap.height) {
                    if (Color.alpha(bitmap.getPixel(i, j)) != 0) {
                        right = i
                        top = min(j, top)
                        bottom = max(j, bottom)
                        find = true
                        break
                    }
                }
                if (find) break
            }
            // top
            find = false
            for (j in 0 until top) {
                for (i in left + 1 until right) {
                    if (Color.alpha(bitmap.getPixel(i, j)) != 0) {
                        top = j
                        find = true
                        break
                    }
                }
                if (find) break
            }
            // bottom
            find = false
            for (j in bitmap.height - 1 downTo bottom + 1) {
                // The left and right columns are included here because their scans stopped at
                // their topmost hit, so lower pixels in them were never seen.
                for (i in left until right + 1) {
                    if (Color.alpha(bitmap.getPixel(i, j)) != 0) {
                        bottom = j
                        find = true
                        break
                    }
                }
                if (find) break
            }
            return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
        }
    }

    fun addChartlet(event: MotionEvent, scale: Float): Boolean {
        // Returns false once 40 stickers exist, so the caller knows nothing was added.
        if (data.size >= 40) return false

        // A random sticker from the adapter's selected set is picked, and its indexNum is saved so
        // that setData can find it again.
        val chartletArray = com.learn.draw.sub.widget.ChartletEnum.values()[ChartletAdapter.selected].data
        // The time also serves as the seed. Size and angle each come from a fresh Random(t), so
        // storing t lets setData rebuild the same sticker.
        val t = System.currentTimeMillis()
        val index = Random().nextInt(chartletArray.size)
        val resource = BitmapFactory.decodeResource(resources, chartletArray[index].resId)
        val rs = Random(t).nextFloat() * 0.6f + 0.4f // [0.4f, 1f)
        // The side of the square is the scaled diagonal, so the sticker fits at any angle.
        // Example: a 30 by 40 resource with rs 0.5 and scale 1 has a diagonal of 50 and a factor
        // of 1, which gives a 50 by 50 square.
        val length = rs * 2f * scale * sqrt((resource.width * resource.width + resource.height * resource.height).toDouble())
        var bitmap = Bitmap.createBitmap(length.toInt(), length.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.save()
        // Turns the sticker about the centre by a whole number of degrees from -60 to 59.
        canvas.rotate(Random(t).nextInt(120) - 60f, bitmap.width / 2f, bitmap.height / 2f)
        canvas.scale(rs * 2f * scale, rs * 2f * scale, bitmap.width / 2f, bitmap.height / 2f)
        val matrix = Matrix()
        // Centres the unscaled resource so that the scale and rotation about the centre act in
        // place.
        matrix.setTranslate((bitmap.width - resource.width) / 2f, (bitmap.height - resource.height) / 2f)
        val paint = Paint()
        paint.isAntiAlias = true
        canvas.drawBitmap(resource, matrix, paint)
        canvas.restore()
        // Cuts away the transparent margins left by the rotation, so that position and hit tests
        // use the visible extent.
        bitmap = trimBitmap(bitmap)
        val posBitmap = PosBitmap(event.x * scale - bitmap.width / 2, event.y * scale - bitmap.height / 2, bitmap, false)
        chartlets.add(posBitmap)
        data.add(ChartletData(event.x, event.y, chartletArray[index].indexNum, t))
        this.canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, null)
        invalidate()
        return true
    }

    /**
     * Repeats addChartlet's steps with each entry's time as the seed, so size and angle match the
     * original. The entries are appended to this.data only after the loop.
     */
    fun setData(data: ArrayList<ChartletData>, scale: Float) {
        for (i in 0 until data.size) {
            val res = ChartletDataEnum.findResId(data[i].resIndex)
            if (res != null) {
                val resource = BitmapFactory.decodeResource(resources, res)
                val t = data[i].time
                val xx = data[i].x * scale
                val yy = data[i].y * scale
                val rs = Random(t).nextFloat() * 0.6f + 0.4f // [0.4f, 1f)
                val length = rs * 2f * scale * sqrt((resource.width * resource.width + resource.height * resource.height).toDouble())
                var bitmap = Bitmap.createBitmap(length.toInt(), length.toInt(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                canvas.save()
                canvas.rotate(Random(t).nextInt(120) - 60f, bitmap.width / 2f, bitmap.height / 2f)
                canvas.scale(rs * 2f * scale, rs * 2f * scale, bitmap.width / 2f, bitmap.height / 2f)
                val matrix = Matrix()
                matrix.setTranslate((bitmap.width - resource.width) / 2f, (bitmap.height - resource.height) / 2f)
                val paint = Paint()
                paint.isAntiAlias = true
                canvas.drawBitmap(resource, matrix, paint)
                canvas.restore()
                bitmap = trimBitmap(bitmap)
                val posBitmap = PosBitmap(xx - bitmap.width / 2, yy - bitmap.height / 2, bitmap, false)
                chartlets.add(posBitmap)
                this.canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, null)
            } else {
                // An empty stamp keeps chartlets and data index for index, and the entry is kept.
                chartlets.add(PosBitmap(0f, 0f, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false))
            }
        }
        this.data.addAll(data)
        invalidate()
    }

    fun eraseChartlet(event: MotionEvent, scale: Float): Boolean {
        // find the top chartlet
        for (i in (0 until chartlets.size).reversed()) {
            // Searching from the end tests the topmost sticker first, so only that one is removed
            // where stickers overlap.
            if (chartlets[i].hitTest(event.x * scale, event.y * scale)) {
                chartlets.removeAt(i)
                data.removeAt(i)
                // One sticker cannot be taken out of the shared bitmap, so the bitmap is cleared
                // and the rest are repainted in order.
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                for (j in 0 until chartlets.size) {
                    val posBitmap = chartlets[j]
                    canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, null)
                }
                invalidate()
                return true
            }
        }
        return false
    }

    /**
     * After this call, bitmap and canvas are null, so the drawing calls in this class do nothing.
     */
    fun release() {
        if (bitmap?.isRecycled == false) bitmap?.recycle()
        bitmap = null
        canvas = null
        destroyed = true
    }

    fun undoLast() {
        if (chartlets.isEmpty()) return

        // The last pair is the newest, whether it came from addChartlet or from setData.
        val last = chartlets.size - 1
        chartlets.removeAt(last)
        data.removeAt(last)
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (j in 0 until chartlets.size) {
            val posBitmap = chartlets[j]
            canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x, posBitmap.y, null)
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let {
            canvas?.drawBitmap(it, 0f, 0f, null)
        }
    }
}
