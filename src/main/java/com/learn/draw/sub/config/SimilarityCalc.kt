/*
 * Scores how closely dstBitmap matches srcBitmap for a main color and a set of other colors,
 * combining a pixel-agreement term with a color-proportion term into one integer. The object only
 * forwards to the top-level function.
 */
package com.learn.draw.sub.config

import android.graphics.Bitmap

import java.util.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 计算相似度
 *
 * @param checkColor 用于检查的主颜色
 * @param srcBitmap  被检查的位图
 * @param dstBitmap  检查的位图
 * @return 相似度
 */
fun similarity(
    colors: IntArray,
    checkColor: Int,
    srcBitmap: Bitmap,
    dstBitmap: Bitmap
): Int {
    // dstBitmap must be at least as large as srcBitmap, since getPixel throws outside its bounds.
    val width = srcBitmap.width
    val height = srcBitmap.height
    val totalPixels = width * height
    var mainColorInSourceCount = 0
    var mainColorInBothCount = 0
    // 每种颜色有效像素个数
    val otherColorCountsInSource: MutableMap<Int, Int> = HashMap()
    val otherColorCountsInBoth: MutableMap<Int, Int> = HashMap()
    for (c in colors) {
        // checkColor is left out of both maps, and pixel colors not in colors are never counted.
        if (c != checkColor) {
            otherColorCountsInSource[c] = 0
            otherColorCountsInBoth[c] = 0
        }
    }
    // 遍历图片像素，计算各颜色像素数量
    var x = 0
    while (x < width) {
        var y = 0
        while (y < height) {
            val sourceColor = srcBitmap.getPixel(x, y)
            val compareColor = dstBitmap.getPixel(x, y)
            // 原图其他颜色像素数量
            if (otherColorCountsInSource.containsKey(sourceColor)) {
                otherColorCountsInSource[sourceColor] = (otherColorCountsInSource[sourceColor] ?: 0) + 1
            }
            // 对比图指定区域内的其他颜色像素数量
            if (otherColorCountsInBoth.containsKey(compareColor)) {
                otherColorCountsInBoth[compareColor] = (otherColorCountsInBoth[compareColor] ?: 0) + 1
            }
            // The first counter counts every position where the bitmaps agree; the second counts
            // only agreements on checkColor, so their difference is agreement on other colors.
            if (checkColor == sourceColor) {
                if (sourceColor == compareColor) {
                    mainColorInSourceCount++
                    mainColorInBothCount++
                }
            } else if (sourceColor == compareColor) {
                mainColorInSourceCount++
            }
            y++
        }
        x++
    }
    // With no agreement outside checkColor, including when both counters are zero, the score is 0.
    if (mainColorInSourceCount == mainColorInBothCount) {
        return 0
    }
    // Example: with 100 pixels, 40 agreements and 10 on checkColor this is sqrt(40 × 3000 / 90),
    // about 36.5.
    val result1 = Math.sqrt(
        mainColorInSourceCount * 100.0 / totalPixels
                * (mainColorInSourceCount - mainColorInBothCount) * 100.0 / (totalPixels
                - mainColorInBothCount)
    )
    // 每种颜色出现次数的求和
    var totalCount = 0.0
    for ((key, value) in otherColorCountsInSource) {
        if (key != checkColor && value > 0) {
            // Each color's weight is count^0.2, so larger areas count more, but less than in
            // proportion.
            totalCount += value.toDouble().pow(.2)
        }
    }
    // 计算颜色不匹配比例
    var result2 = 100.0
    for ((key, sourceCount) in otherColorCountsInSource) {
        val bothCount = otherColorCountsInBoth[key] ?: 0
        if (sourceCount < 1) {
            continue
        }
        // Clamping to -1..1 and then squaring penalizes surplus and shortfall alike; if only one
        // other color is present and dst lacks it entirely, result2 drops to 0.
        var percent = max(-1.0, min(1.0, (sourceCount - bothCount) / sourceCount.toDouble()))
        percent *= percent * sourceCount.toDouble().pow(.2) / totalCount * 100
        result2 -= percent
    }
    // The floor at 0 keeps the fourth root below real.
    result2 = if (result2 < 0.0) 0.0 else result2
    val score = result1 * result1 * result1 * result2
    val sqrt = score.pow(.25)
    // Example: result1 36.5 with result2 100 gives (36.5³ × 100)^0.25 ≈ 46.97, returned as about
    // 46970.
    val result = (sqrt * 1000).toInt()
    return result
}

/**
 * The rule above under the name the perfect-draw screen calls it by.
 */
object SimilarityCalc {
    fun similarity(colors: IntArray, checkColor: Int, srcBitmap: Bitmap, dstBitmap: Bitmap): Int =
        com.learn.draw.sub.config.similarity(colors, checkColor, srcBitmap, dstBitmap)
}
