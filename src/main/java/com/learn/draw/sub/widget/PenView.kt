/*
 * Draws a pen icon from stacked bitmap layers (a base, a tintable or multicolour middle layer, and
 * a top layer), scales them to the view's width, and animates the pen between selected and
 * unselected states. The layers come from the pen type. XML attributes or setPenEnum set that
 * type, and both then run loadBitmaps. setColor and setColorful choose how the middle layer is
 * painted. setSelectedAnimated drives animationProgress through an ObjectAnimator, which calls
 * setProgress on each frame. onDraw reads the selection flag, the running animator and the
 * progress together: progress 1 is the fully unselected look (lowered, grey, dimmed) and progress
 * 0 is the fully selected one.
 */
package com.learn.draw.sub.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.my.fast.scan.R

class PenView : View {

    /**
     * Pen type whose resource ids loadBitmaps decodes. The one-argument constructor leaves it
     * null, so nothing is drawn until setPenEnum is called.
     */
    var mPenEnum: PenEnum? = null
    private var topBitmap: Bitmap? = null
    private var bottomBitmap: Bitmap? = null
    private var colorfulBitmap: Bitmap? = null
    private var colorBitmap: Bitmap? = null
    private var colorCanvas: Canvas? = null
    private var penColor: Int = 0
    /**
     * When true, onDraw shows the multicolour layer instead of tinting the color layer with
     * penColor.
     */
    private var colorful: Boolean = false
    private val bitmapMatrix = Matrix()
    /**
     * Vertical distance, in pixels, that an unselected pen is shifted down.
     */
    private val offsetY: Float = resources.getDimensionPixelSize(R.dimen.dimen_7dp).toFloat()

    fun getColor(): Int = penColor

    fun setColor(color: Int) {
        penColor = color
        // Choosing a plain color leaves multicolour mode. setColorful keeps penColor, so a later
        // setColor simply replaces it.
        colorful = false
        postInvalidate()
    }

    fun setColorful() {
        colorful = true
        postInvalidate()
    }

    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs, defStyleAttr)
    }

    private fun initAttributes(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        penColor = Color.BLACK
        // Attribute index 0 gives penColor and index 1 gives the pen type name. The loop reads
        // only the attributes actually present, so the defaults are black and no pen type.
        val typedArray = context?.obtainStyledAttributes(attrs, com.learn.draw.sub.R.styleable.PenView, defStyle, 0)
        if (typedArray != null) {
            val n = typedArray.indexCount
            for (i in 0 until n) {
                when (typedArray.getIndex(i)) {
                    0 ->
                        penColor = typedArray.getColor(typedArray.getIndex(i), Color.BLACK)
                    1 ->
                        mPenEnum = PenEnum.fromName(typedArray.getString(typedArray.getIndex(i)) ?: "")
                }
            }
            typedArray.recycle()
        }
        // Runs after the attributes are read because loading depends on mPenEnum.
        loadBitmaps()
    }

    private var animator: ObjectAnimator? = null
    private fun loadBitmaps() {
        mPenEnum?.bottomResId?.let {
            bottomBitmap = BitmapFactory.decodeResource(resources, it)
        }
        mPenEnum?.topResId?.let {
            topBitmap = BitmapFactory.decodeResource(resources, it)
        }
        mPenEnum?.colorResId?.let {
            val bitmap = BitmapFactory.decodeResource(resources, it)
            // Canvas needs a mutable bitmap, so the decoded image is copied into a new ARGB_8888
            // bitmap. onDraw recolors this copy in place through colorCanvas.
            colorBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            colorCanvas = Canvas(colorBitmap!!)
            colorCanvas?.drawBitmap(bitmap, 0f, 0f, null)
        }
        mPenEnum?.colorfulResId?.let {
            colorfulBitmap = BitmapFactory.decodeResource(resources, it)
        }
    }

    /**
     * Ignores the parent's constraints and always reports the fixed pen_width by pen_height size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resources.getDimensionPixelSize(R.dimen.pen_width),
            resources.getDimensionPixelSize(R.dimen.pen_height)
        )
    }

    var unSelectedColor = Color.argb(255, 129, 129, 129)
    /**
     * 1 means unselected and 0 means selected. The animator writes it through setProgress.
     */
    private var animationProgress: Float = 1.0f

    /**
     * Called by the ObjectAnimator built in setSelectedAnimated, which targets the property named
     * progress.
     */
    fun setProgress(progress: Float) {
        animationProgress = progress
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (bottomBitmap == null) return

        // Scales every layer so the base fills the canvas width. For example, a 120 px canvas and
        // a 240 px wide base give 0.5. All layers share this matrix so they stay aligned.
        val scale = canvas.run {
            this?.width?.toFloat() ?: 0.0f
        } / (bottomBitmap ?: return).width

        bitmapMatrix.setScale(scale, scale)
        // Unselected pens sit lower; while animating the offset follows the progress
        if (animator?.isRunning == true) {
            // At progress 0.5 with an offsetY of 20 px, the pen sits 10 px down.
            bitmapMatrix.postTranslate(0f, animationProgress * offsetY)
        } else if (!isSelected) {
            bitmapMatrix.postTranslate(0f, offsetY)
        }
        canvas?.drawBitmap(bottomBitmap!!, bitmapMatrix, null)
        if (isSelected && animator?.isRunning != true) {
            if (colorful) {
                colorfulBitmap?.let {
                    if (colorBitmap == null) return@let
                    canvas?.drawBitmap(it, bitmapMatrix, null)
                }
            } else if (colorBitmap != null) {
                // SRC_IN replaces the color of each pixel while keeping its alpha, so only the
                // pen-shaped area takes penColor. The copy keeps this tint until a later draw
                // repaints it.
                colorCanvas?.drawColor(penColor, PorterDuff.Mode.SRC_IN)
                canvas?.drawBitmap(colorBitmap!!, bitmapMatrix, null)
            }
        } else if (animator?.isRunning == true && !colorful && colorBitmap != null) {
            // Blend between the unselected color and the pen color
            val r = (Color.red(unSelectedColor) * animationProgress + Color.red(penColor) * (1f - animationProgress)).toInt()
            val g = (Color.green(unSelectedColor) * animationProgress + Color.green(penColor) * (1f - animationProgress)).toInt()
            val b = (Color.blue(unSelectedColor) * animationProgress + Color.blue(penColor) * (1f - animationProgress)).toInt()
            // At progress 0.5, an unselected red of 129 and a pen red of 255 give 192. The blend
            // moves toward penColor as progress falls to 0.
            val currentColor = Color.argb(255, r, g, b)
            colorCanvas?.drawColor(currentColor, PorterDuff.Mode.SRC_IN)
            canvas?.drawBitmap(colorBitmap!!, bitmapMatrix, null)
        } else {
            // Covers the unselected idle state and multicolour animation. The color layer is
            // tinted grey, or, when the pen has no color layer, the multicolour layer is drawn as
            // it is.
            if (colorBitmap != null) {
                colorCanvas?.drawColor(unSelectedColor, PorterDuff.Mode.SRC_IN)
                canvas?.drawBitmap(colorBitmap!!, bitmapMatrix, null)
            } else {
                colorfulBitmap?.let {
                    canvas?.drawBitmap(it, bitmapMatrix, null)
                }
            }
            if (animator?.isRunning == true) {
                val paint = Paint()
                // Fades the selected look in as progress falls; progress 0.25 gives alpha 191.
                paint.alpha = ((1.0f - animationProgress) * 255).toInt()
                if (colorful) {
                    val colorfulLayer = colorfulBitmap
                    if (colorfulLayer != null && colorBitmap != null) {
                        canvas?.drawBitmap(colorfulLayer, bitmapMatrix, paint)
                    } else {
                        canvas?.drawBitmap(bottomBitmap!!, bitmapMatrix, paint)
                    }
                } else if (colorBitmap == null) {
                    canvas?.drawBitmap(bottomBitmap!!, bitmapMatrix, paint)
                }
            }
        }
        // The top layer is drawn after the middle layer in every state, so it stays in front.
        topBitmap?.let { canvas?.drawBitmap(it, bitmapMatrix, null) }
        // Dark overlay on unselected pens, fading while animating
        if (animator?.isRunning == true) {
            // Progress 0.5 gives alpha 94, and the overlay vanishes when the pen is fully
            // selected.
            val alpha = (animationProgress * 189).toInt()
            val color = Color.argb(alpha, 31, 31, 31)
            canvas?.drawColor(color)
        } else {
            if (!isSelected)
                canvas?.drawColor(Color.argb(189, 31, 31, 31))
        }
    }

    fun setSelectedAnimated(selected: Boolean) {
        // isSelected is set before animating, so once the animator stops, onDraw takes the
        // matching static branch.
        isSelected = selected
        animator?.let {
            if (it.isRunning)
                it.cancel()
        }
        val toValue = if (selected) 0f else 1f
        // Starting from the current progress lets a reversal mid-animation continue from where the
        // pen is, instead of jumping.
        val fromValue = animationProgress
        animator = ObjectAnimator.ofFloat(this@PenView, "progress", fromValue, toValue)
        animator?.apply {
            interpolator = DecelerateInterpolator(2f)
            duration = 350
            start()
        }
    }

    fun setPenEnum(penEnum: String) {
        // Every layer is cleared first, so bitmaps of the previous pen never show when the new
        // type lacks some of them.
        bottomBitmap = null
        topBitmap = null
        colorBitmap = null
        colorfulBitmap = null
        colorCanvas = null
        mPenEnum = PenEnum.fromName(penEnum)
        loadBitmaps()
        // Switches to the unselected look at once, without animation.
        isSelected = false
        invalidate()
    }
}
