/*
 * Holds two color helpers: tinting a bitmap to one color while keeping each pixel's alpha, and
 * picking random colors from a resource array while avoiding recent picks. The palette loads on
 * the first pick and, with a list of recent picks half its size, stays in this object for later
 * calls.
 */
package com.learn.draw.sub.config

import android.content.Context
import android.graphics.Bitmap

import com.my.fast.scan.R

import java.util.Random

object PaletteHelper {

    /**
     * 颜色集合
     */
    private var palette: IntArray? = null
    private var usedColors: IntArray? = null

    fun tint(bitmap: Bitmap, color: Int): Bitmap {
        // One Int per pixel is needed, for example 5000 for a 100 by 50 bitmap.
        val pix = IntArray(bitmap.width * bitmap.height)
        return tintPixels(bitmap, color, pix)
    }

    /**
     * Replaces the RGB of every pixel with `color`, keeping each pixel's alpha.
     * An immutable `sourceBitmap` is recycled and a new bitmap is returned.
     */
    private fun tintPixels(sourceBitmap: Bitmap, color: Int, pix: IntArray): Bitmap {

        val width = sourceBitmap.width
        val height = sourceBitmap.height
        // Masks: 0xFF000000 keeps alpha and 0x00FFFFFF keeps RGB; pixel 0x80123456 with color
        // 0xFFABCDEF becomes 0x80ABCDEF.
        val alpha = -0x1000000
        val newColor = color and 16777215
        sourceBitmap.getPixels(pix, 0, width, 0, 0, width, height)
        for (i in 0 until width * height) {
            pix[i] = pix[i] and alpha or newColor
        }
        if (sourceBitmap.isMutable) {
            sourceBitmap.setPixels(pix, 0, width, 0, 0, width, height)
        } else {
            val dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            dst.setPixels(pix, 0, width, 0, 0, width, height)
            sourceBitmap.recycle()
            return dst
        }
        return sourceBitmap
    }

    fun pickRandomColor(context: Context): Int {
        if (palette == null) {
            val ta = context.resources.obtainTypedArray(R.array.randomColor)
            palette = IntArray(ta.length())
            for (i in 0 until ta.length()) {
                val c = ta.getColor(i, 0)
                palette!![i] = c
            }
            usedColors = IntArray(palette!!.size / 2)
            ta.recycle()
        }
        val r = Random()
        // rand picks the rand-th palette color that is absent from usedColors; with 10 colors and
        // 5 slots it lies in 0..4, and an empty palette makes nextInt throw.
        var rand = r.nextInt(palette!!.size - usedColors!!.size)
        for (i in palette!!.indices) {
            for (j in usedColors!!.indices) {
                // A palette color counts as a candidate only after every slot has been checked
                // without a match.
                if (usedColors!![j] == palette!![i]) {
                    break
                } else if (j == usedColors!!.size - 1) {
                    if (rand == 0) {
                        //找到合适颜色
                        System.arraycopy(usedColors!!, 1, usedColors!!, 0, usedColors!!.size - 1)
                        // Rotates all slots, dropping the oldest and placing the new color in the
                        // last slot.
                        usedColors!![usedColors!!.size - 1] = palette!![i]
                        // The returned color is forced to full alpha.
                        return -0x1000000 or palette!![i]
                    }
                    rand--
                }
            }
        }
        // Reached when too few candidates exist, for example a one-color palette with zero slots;
        // this value is not recorded and not forced opaque.
        return palette!![0]
    }
}
