/*
 * Shows bitmaps with rounded corners. Each bitmap set through setImageBitmap is wrapped in a
 * RoundedBitmapDrawable that uses the dimen_8dp corner radius.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.my.fast.scan.R

class RoundImageView : AppCompatImageView {

    private var cornerRadius: Float = resources.getDimensionPixelSize(R.dimen.dimen_8dp).toFloat()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun setImageBitmap(bm: Bitmap?) {
        // A null bitmap is ignored, so the previous image stays. Images set through other setters
        // are not rounded.
        bm?.let {
            val drawable = RoundedBitmapDrawableFactory.create(resources, it)
            drawable.cornerRadius = cornerRadius
            drawable.setAntiAlias(true)
            super.setImageDrawable(drawable)
        }
    }
}
