/*
 * Bitmap brush that stamps the maobi drawable, with stamp size and spacing both proportional to
 * the base scale; at scale 2 the size ratio is 0.8 and the spacing 0.2.
 */
package com.learn.draw.sub.brush

import android.content.Context
import com.learn.draw.sub.data.Action
import com.my.fast.scan.R

/**
 * 记号笔。
 *
 * 使用 maobi 位图，尺寸比例为缩放的 0.4 倍，印章间距为缩放的 0.1 倍。
 */
class MarkerBrush(context: Context) : BitmapBrush<Action>(context) {

    override fun createAction(): Action = Action(MarkerBrush::class.java.name)
    override fun getDrawableId(): Int {
        return R.drawable.maobi
    }

    override fun getSizeRatio(): Float {
        return 0.4f * scale
    }
    override fun getDrawSpacing(): Float {
        return 0.1f * scale
    }
}
