/*
 * Hosts a square stack of drawing layers for a line-art and coloring screen, and turns touches
 * into strokes, bucket fills and stickers with step-based undo and redo. handleTouch dispatches
 * each event by brush. Bucket fills run a ripple on the top coloring layer and are committed once
 * both the ripple and the finger lift are done. Smooth-path strokes are drawn directly in
 * handleTouch, while other brushes are drawn by a PaintTask on a dedicated worker thread that
 * polls volatile fields for the latest point. Each committed step is kept as a cropped, positioned
 * bitmap in an LRU cache keyed by step number, and undo or redo rebuild the visible layer from a
 * base bitmap plus the cached steps. setData is the call that creates the layers, that base bitmap
 * and, for coloring, the region segmenter that bucket fills and area selection rely on.
 */
package com.learn.draw.sub.painting

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.view.MotionEvent
import android.widget.FrameLayout
import com.ixtafen.img_loader.thread.ThreadPools
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.brush.BaseBrush
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.brush.PathSmoothBrush
import com.learn.draw.sub.config.BrushFactory
import com.learn.draw.sub.config.PaletteHelper
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.export.SpriteSegmenter
import com.learn.draw.sub.export.SvgPathDrawer
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.listener.BatchListener
import com.learn.draw.sub.listener.PaintingListener
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import java.util.Stack

/**
 * Serves as the guide's BatchListener, which re-enables touch when a guide batch is shown or the
 * guide completes. It is also the top coloring layer's listener, which receives the finished
 * bucket-fill region.
 */
class PaintingView(context: Context) : FrameLayout(context), BatchListener, ColoringTopView.ColoringTopListener {
    
    var closeTouch = false // 为 true 时忽略触摸

    /**
     * Animator listener used by switchLayer. For a fade-in it makes the coloring and sticker
     * layers visible before the first frame; for a fade-out it hides them only at the end, so they
     * stay visible while their alpha falls.
     */
    private class VisibilityListener(private val visible: Boolean, private val view: PaintingView) :
        EmptyAnimatorListener() {
        override fun onAnimationStart(animation: Animator) {
            if (visible) {
                view.coloringView?.visibility = VISIBLE
                view.chartletView?.visibility = VISIBLE
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!visible) {
                view.coloringView?.visibility = INVISIBLE
                view.chartletView?.visibility = INVISIBLE
            }
        }
    }

    /**
     * LRU cache of committed steps and of area-selection region masks. Its capacity is 60% of the
     * heap still obtainable, measured in KiB. For example, with maxMemory 256 MiB, totalMemory 64
     * MiB and freeMemory 32 MiB, the available space is 224 MiB, or 229376 KiB, giving a capacity
     * of 137625 KiB.
     */
    private inner class StrokeCache : LruCache<Int, PosBitmap>(
        (((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory()) / 1024).toInt()) * 6 / 10
    ) {
        /**
         * Set only while clearAll runs, so that entryRemoved can tell a deliberate wipe apart from
         * eviction under memory pressure.
         */
        private var evicting = false

        /**
         * Empties the cache without baking anything into the base bitmap; evictAll reports each
         * removal as an eviction, which the flag suppresses.
         */
        fun clearAll() {
            evicting = true
            evictAll()
            evicting = false
        }

        /**
         * Entries are weighed in KiB, like the capacity; entries without a bitmap weigh nothing.
         */
        override fun sizeOf(key: Int, value: PosBitmap?): Int {
            val bitmap = value?.bitmap
            if (bitmap != null) {
                // A 1080 x 1080 ARGB_8888 bitmap has 4320 row bytes, so it weighs 4320 * 1080 /
                // 1024 = 4556 KiB; bitmaps under 1 KiB round down to zero.
                return bitmap.rowBytes * bitmap.height / 1024
            }
            return 0
        }

        /**
         * Only true evictions of step entries are handled here; replacement by put, explicit
         * remove, clearAll and region-mask keys are all ignored. An evicted step is drawn into
         * cacheBitmap at its stored offset, so the picture is unchanged while that step can no
         * longer be undone.
         */
        override fun entryRemoved(isEvicted: Boolean, key: Int, oldPos: PosBitmap?, newPos: PosBitmap?) {
            if (isEvicted && !evicting && !isSvgKey(key)) {
                if (oldPos == null) return
                // 被淘汰的步骤合并进底图，之后不能再撤销到它之前
                savedStep = key
                // The base bitmap is created lazily at this view's own size when no canvas exists
                // yet.
                if (canvas == null) {
                    cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    canvas = Canvas(cacheBitmap!!)
                }
                if (!oldPos.bitmap.isRecycled) {
                    canvas?.drawBitmap(oldPos.bitmap, oldPos.x.toFloat(), oldPos.y.toFloat(), null)
                }
            }
        }
    }

    /**
     * Step counters. Steps savedStep + 1 through currentStep are replayed on top of cacheBitmap,
     * and steps currentStep + 1 through maxStep are the ones redo can bring back.
     */
    private var currentStep = 0
    private var savedStep = 0
    private var maxStep = 0
    /**
     * When true, strokes on the coloring layer are clipped to the region under the first touch.
     */
    private var areaSelect = false

    private var paintingListener: PaintingListener? = null

    private var lastTouchTime: Long = 0
    /**
     * Bucket-fill handshake between the ripple and the finger lift. onRippleFinished stores the
     * region here if the finger is still down, and ACTION_UP sets pendingDraw if the ripple is
     * still running, so whichever event comes second commits the fill.
     */
    private var pendingPosBitmap: PosBitmap? = null
    private var pendingAction: Action? = null
    private var pendingDraw = false

    private var isSvgMode = false
    private var svgView: SvgView? = null
    private var coloringView: ColoringView? = null
    private var coloringTopView: ColoringTopView? = null
    private var maskView: MaskView? = null
    private var lineView: LineView? = null
    private var lineTopView: LineTopView? = null
    private var chartletView: ChartletView? = null
    /**
     * canvas draws into cacheBitmap, the base image that redrawSteps paints first before replaying
     * the cached steps.
     */
    private var canvas: Canvas? = null
    private var cacheBitmap: Bitmap? = null

    /**
     * Region segmenter built from the line art scaled to the coloring layer's size; its labels
     * select bucket-fill regions and area-selection masks.
     */
    private var fillMap: SpriteSegmenter? = null
    private var brush: BaseBrush<Action>? = null
    var mBrushName: String? = null
    private var penColor = 0
    private var colorful = false
    /**
     * These are shared between the touch thread and the PaintTask worker. The touch thread
     * publishes the latest move point and the end or cancellation of the gesture, and the worker
     * polls them. waiting holds the worker until the UI thread has committed its stroke.
     */
    @Volatile private var lastPoint: Point? = null
    @Volatile private var touchEnded = false
    @Volatile private var touchCanceled = false
    @Volatile private var waiting = false
    /**
     * A PaintTask sets this after discarding the redo history, and undo and redo clear it. As a
     * result, only the first worker stroke after an undo or redo drops the steps that could have
     * been redone.
     */
    private var busy = false
    private var isRestoring = false
    /**
     * Layer pixels per view pixel. It is 1 unless the view is wider than 1080 px or a saved fill
     * image sets it, and touch coordinates are multiplied by it before indexing coloring-sized
     * bitmaps.
     */
    private var scale = 1f
    /**
     * mData holds the actions of the current steps in order; undo moves the last one onto
     * undoRedoStack and redo moves it back.
     */
    var mData: ArrayList<Action>? = null
    var undoRedoStack: Stack<Action> = Stack()
    private var viewBgColor = 0
    private var canvasBgColor = 0

    private val strokeCache = StrokeCache()
    private lateinit var workThread: HandlerThread
    private lateinit var workHandler: Handler
    private lateinit var uiHandler: Handler

    init {
        val paintTemp = Paint()
        paintTemp.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val array = context.obtainStyledAttributes(null, intArrayOf(R.attr.viewBg,R.attr.canvasBg))
        canvasBgColor = array.getColor(1, Color.TRANSPARENT)
        viewBgColor = array.getColor(0, Color.TRANSPARENT)
        array.recycle()

        // Non-smooth brush strokes are drawn on this thread's looper, and uiHandler, bound to the
        // constructing thread, carries the results back.
        workThread = HandlerThread("")
        workThread.start()
        workHandler = Handler(workThread.looper)
        uiHandler = Handler()

        // 视图宽度超过 1080 时按比例缩小绘制图层
        val viewSize = ViewSize
        // For example, a 1440 px view gives 1080 / 1440 = 0.75, so the scaled layers are 1080 px
        // and are displayed enlarged by 1 / 0.75.
        scale = if (viewSize.viewWidth > 1080) {
            1080f / viewSize.viewWidth
        } else {
            1f
        }
    }

    /**
     * Step numbers are used directly as cache keys.
     */
    private fun toStepKey(localStep: Int): Int {
        return localStep
    }

    // 区域缓存的键带 0x1000000 标记，以区别于步骤键
    private fun toSvgKey(localPathId: Short): Int {
        // For example, path id 5 becomes 0x1000005, so a region mask and step 5 can share the
        // cache without colliding.
        return localPathId.toInt() or 0x1000000
    }

    private fun isSvgKey(cacheKey: Int): Boolean {
        return cacheKey and 0x1000000 == 0x1000000
    }

    /**
     * Blocks touch and asks the guide view to show its next step; the guide's onBatch or
     * onComplete callback re-enables touch. Returns false when there is no guide view.
     */
    fun prepareSvgPlayback(): Boolean {
        closeTouch = true
        return svgView?.nextStep() ?: false
    }

    /**
     * Adds the bottom layer at index 0. For a 1440 px view with scale 0.75, the layer is 1080 px.
     * Scaled about its centre by 1.333, it spans -180 to 1260, and the 180 px translation moves it
     * to 0 to 1440.
     */
    private fun addColoringView() {
        if (coloringView == null) {
            val viewSize = ViewSize
            val viewScale = viewSize.viewWidth * scale
            coloringView = ColoringView(context, viewScale.toInt())
            coloringView?.apply {
                this.scaleX = 1f / scale
                this.scaleY = 1f / scale
                this.translationX = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.translationY = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.layoutParams = LayoutParams(viewScale.toInt(), viewScale.toInt())
                addView(this, 0)
            }
        }
    }

    /**
     * Places the mask directly above the top coloring layer. When that layer is absent,
     * indexOfChild returns -1 and the mask goes to index 0.
     */
    private fun addMaskView() {
        if (maskView == null) {
            val viewSize = ViewSize
            val viewScale = viewSize.viewWidth * scale
            maskView = MaskView(context, viewScale.toInt())
            maskView?.apply {
                this.scaleX = 1f / scale
                this.scaleY = 1f / scale
                this.translationX = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.translationY = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.layoutParams = LayoutParams(viewScale.toInt(), viewScale.toInt())
                addView(this, indexOfChild(coloringTopView) + 1)
            }
        }
    }

    /**
     * Sits directly above the coloring layer, or at the bottom when there is none.
     */
    private fun addColoringTopView() {
        if (coloringTopView == null) {
            val viewSize = ViewSize
            val viewScale = viewSize.viewWidth * scale
            coloringTopView = ColoringTopView(context, viewScale.toInt())
            coloringTopView?.apply {
                this.scaleX = 1f / scale
                this.scaleY = 1f / scale
                this.translationX = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.translationY = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.layoutParams = LayoutParams(viewScale.toInt(), viewScale.toInt())
                val coloringIndex = if (coloringView == null) 0 else 1
                addView(this, coloringIndex)
            }
        }
    }

    /**
     * The guide view fills the parent and is kept below the sticker layer when one exists.
     */
    private fun addSvgView() {
        if (svgView == null) {
            svgView = SvgView(context)
            svgView?.apply {
                this.layoutParams = LayoutParams(-1, -1)
                if (chartletView == null) {
                    addView(this)
                } else {
                    addView(this, indexOfChild(chartletView))
                }
            }
        }
    }

    /**
     * The sticker layer is appended last, so it draws above every other layer added before it.
     */
    private fun addChartletView() {
        if (chartletView == null) {
            val viewSize = ViewSize
            val viewScale = (viewSize.viewWidth * scale).toInt()
            chartletView = ChartletView(context, viewScale)
            chartletView?.apply {
                this.scaleX = 1f / scale
                this.scaleY = 1f / scale
                this.translationX = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.translationY = viewSize.viewWidth * (1 - scale) / 2f // 自身一半缩放后平移一半
                this.layoutParams = LayoutParams(viewScale, viewScale)
                addView(this)
            }
        }
    }

    /**
     * The line layer goes above whichever of the two coloring layers exist, so its index is 0, 1
     * or 2.
     */
    private fun addLineView() {
        if (lineView == null) {
            lineView = LineView(context)
            lineView?.apply {
                this.layoutParams = LayoutParams(-1, -1)
                val index = (if (coloringView == null) {
                    0
                } else {
                    1
                }) + if (coloringTopView == null) {
                    0
                } else {
                    1
                }
                addView(this, index)
            }
        }
    }

    /**
     * The live stroke layer sits below the guide view if there is one, otherwise below the sticker
     * layer, otherwise on top.
     */
    private fun addLineTopView() {
        if (lineTopView == null) {
            lineTopView = LineTopView(context)
            lineTopView?.apply {
                this.layoutParams = LayoutParams(-1, -1)
                if (svgView != null) {
                    addView(this, indexOfChild(svgView))
                } else if (chartletView != null) {
                    addView(this, indexOfChild(chartletView))
                } else {
                    addView(this)
                }
            }
        }
    }

    /**
     * Runs on a pool thread. It scales the line art to the coloring layer's size without
     * filtering, then builds the segmenter or reloads it with the result, passing the inverse of
     * svg mode as its flag. Only after that is touch re-enabled and the busy state cleared on the
     * UI thread.
     */
    private fun scaleLineBitmap() {
        lineView?.let { lLineView ->
            lLineView.bitmap?.let { bitmap ->
                val scaleSize = (scale * ViewSize.viewWidth).toInt()
                val dstBitmap = Bitmap.createScaledBitmap(bitmap, scaleSize, scaleSize, false)
                if (fillMap == null) {
                    fillMap = SpriteSegmenter(dstBitmap, !isSvgMode)
                } else {
                    fillMap?.loadBitmap(dstBitmap, !isSvgMode)
                }
                uiHandler.post {
                    finishSnapshot()
                }
                closeTouch = false
            }
        }
    }

    /**
     * Blocks touch and reports busy until scaleLineBitmap has a segmenter ready.
     */
    private fun startAsyncSnapshot() {
        closeTouch = true
        paintingListener?.onBusyChanged(true)
        ThreadPools.executeNetwork {
            scaleLineBitmap()
        }
    }

    private fun finishSnapshot() {
        paintingListener?.onBusyChanged(false)
    }

    @SuppressLint("ObjectAnimatorBinding")
    fun switchLayer(toColoring: Boolean) {
        if (lineView?.destroyed == true || coloringView?.destroyed == true) return

        // 清除缓存
        if (strokeCache.size() > 0) {
            strokeCache.clearAll()
        }

        maxStep = 0
        currentStep = 0
        savedStep = 0
        if (toColoring) {
            removeView(lineTopView)
            lineTopView?.release()
            lineTopView = null
            addColoringView()
            addColoringTopView()
            // Re-applying area selection creates or removes the mask view, which depends on the
            // top coloring layer just added.
            setAreaSelect(areaSelect)
            startAsyncSnapshot()
            if (lineView!!.bitmap!!.width != coloringView!!.bitmap!!.width) {
                if (cacheBitmap != null && !cacheBitmap!!.isRecycled) {
                    cacheBitmap!!.recycle()
                }
                cacheBitmap = null
            }
            if (cacheBitmap == null) {
                cacheBitmap = Bitmap.createBitmap(
                    coloringView!!.bitmap!!.width, coloringView!!.bitmap!!.height,
                    Bitmap.Config.ARGB_8888
                )
                canvas = Canvas(cacheBitmap!!)
            } else {
                // A reused base is cleared before the copy so that nothing from the previous mode
                // remains in it.
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            canvas?.drawBitmap(coloringView!!.bitmap!!, 0f, 0f, null)
        } else {
            removeView(coloringTopView)
            coloringTopView?.release()
            // Leaving coloring mode drops the top coloring layer and brings back the live line
            // layer.
            coloringTopView = null
            addLineTopView()
            if (lineView!!.bitmap!!.width != coloringView!!.bitmap!!.width) {
                if (cacheBitmap != null && !cacheBitmap!!.isRecycled) {
                    cacheBitmap!!.recycle()
                }
                cacheBitmap = null
            }
            if (cacheBitmap == null) {
                cacheBitmap = Bitmap.createBitmap(
                    lineView!!.bitmap!!.width, lineView!!.bitmap!!.height,
                    Bitmap.Config.ARGB_8888
                )
                canvas = Canvas(cacheBitmap!!)
            } else {
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            canvas?.drawBitmap(lineView!!.bitmap!!, 0f, 0f, null)
        }
        if (toColoring) {
            val va = ValueAnimator.ofFloat(0f, 1f)
            va.addUpdateListener { animation -> applyFadeAlpha(animation) }
            va.setDuration(200).addListener(VisibilityListener(true, this))
            va.start()
        } else {
            val va = ValueAnimator.ofFloat(1f, 0f)
            va.addUpdateListener { animation -> applyFadeAlpha(animation) }
            va.setDuration(200).addListener(VisibilityListener(false, this))
            va.start()
        }
    }

    /**
     * Drives the alpha of the coloring and sticker layers together; the line layer keeps its
     * alpha.
     */
    private fun applyFadeAlpha(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        coloringView?.alpha = value
        chartletView?.alpha = value
    }

    fun setPaintingListener(paintingListener: PaintingListener) {
        this.paintingListener = paintingListener
    }

    /**
     * There are three entry paths. A saved work restores either a coloring session or a guided
     * line session, workType 2 starts a fresh coloring session from the picture's svg, and
     * anything else starts a fresh guided line session. Each path sets mData and blocks touch
     * until either the segmenter is built or the guide reports back.
     */
    fun setData(pic: Picture, work: Work?, workType: Int) {
        if (work != null) {
            val viewWidth = ViewSize.viewWidth
            // 清空缓存
            if (cacheBitmap != null && !cacheBitmap!!.isRecycled) {
                cacheBitmap!!.recycle()
                cacheBitmap = null
                canvas = null
            }
            if (work.isColoring) {
                if (work.fillPath != null) {
                    val options = BitmapFactory.Options()
                    // Only the header is decoded, giving the saved fill image's size without
                    // loading its pixels. scale becomes that width over the view width, for
                    // example 1080 / 1440 = 0.75, and it is set before the layers are created so
                    // they take that size. A width of 0 leaves the scale chosen in init.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(work.fillPath, options)
                    if (options.outWidth != 0) {
                        scale = options.outWidth.toFloat() / ViewSize.viewWidth
                    }
                }
                addColoringView()
                addColoringTopView()
                addLineView()
                // isSvgMode must be set before startAsyncSnapshot, whose segmenter flag is derived
                // from it.
                isSvgMode = work.isSvg
                coloringView?.setData(work.fillPath)
                lineView?.setData(work.linePath)
                mData = work.actions
                val chartlets = work.chartlets
                if (chartlets.size > 0) {
                    addChartletView()
                    chartletView?.setData(chartlets, scale)
                }
                // 初始化当前图层
                cacheBitmap = Bitmap.createBitmap(
                    coloringView!!.bitmap!!.width, coloringView!!.bitmap!!.height,
                    Bitmap.Config.ARGB_8888
                )
                canvas = Canvas(cacheBitmap!!)
                canvas?.drawBitmap(coloringView!!.bitmap!!, 0f, 0f, null)
                startAsyncSnapshot()
            } else {
                addLineView()
                addLineTopView()
                addSvgView()
                lineView?.setData(work.linePath)
                svgView?.loadSvg(pic.content)
                // Both the line layer and this view listen to guide batches; this view's callbacks
                // re-enable touch.
                svgView?.addListener(lineView as BatchListener)
                svgView?.addListener(this)
                svgView?.setCurLinePos(work.curLinePos)
                mData = work.actions
                // 初始化当前图层
                cacheBitmap = Bitmap.createBitmap(viewWidth, viewWidth, Bitmap.Config.ARGB_8888)
                canvas = Canvas(cacheBitmap!!)
                canvas?.drawBitmap(lineView!!.bitmap!!, 0f, 0f, null)
                closeTouch = true
            }
        } else if (workType == 2) {
            addColoringView()
            addColoringTopView()
            addLineView()
            isSvgMode = true
            lineView?.setSvgData(pic.content)
            mData = ArrayList()
            startAsyncSnapshot()
        } else {
            addLineView()
            addLineTopView()
            addSvgView()
            svgView?.loadSvg(pic.content)
            svgView?.addListener(lineView as BatchListener)
            svgView?.addListener(this)
            mData = ArrayList()
            closeTouch = true
        }
    }

    /**
     * The mask layer exists only while area selection is on or the bucket is the current brush,
     * and it starts hidden.
     */
    fun setBrushName(brushName: String?) {
        mBrushName = brushName
        if (areaSelect || PenEnum.Bucket.getClsName() == mBrushName) {
            addMaskView()
            maskView?.visibility = INVISIBLE
        } else {
            removeView(maskView)
            maskView?.release()
            maskView = null
        }
    }

    fun setColor(color: Int, colorful: Boolean) {
        penColor = color
        this.colorful = colorful
    }

    /**
     * Returns the opaque color seen at a view point, composited from the canvas background, then
     * the coloring layer, then the line layer. The line bitmap is read at view coordinates and the
     * coloring bitmap at scaled ones. Points left of or above the view, or beyond the line bitmap,
     * give the view background, and missing or destroyed layers give black.
     */
    fun pickColor(touchX: Int, touchY: Int): Int {
        if (touchX < 0 || touchY < 0) {
            return viewBgColor
        }
        if (lineView == null || lineView!!.destroyed || coloringView == null || coloringView!!.destroyed) {
            return Color.BLACK
        }
        val scalePosX = (touchX * scale).toInt()
        val scalePosY = (touchY * scale).toInt()
        if (touchX >= lineView!!.bitmap!!.width || touchY >= lineView!!.bitmap!!.height) {
            return viewBgColor
        }
        val lineColor: Int = lineView?.bitmap?.getPixel(touchX, touchY) ?: Color.TRANSPARENT
        var coloringColor = Color.TRANSPARENT
        if (coloringView?.visibility == VISIBLE
            && scalePosX < coloringView!!.bitmap!!.width && scalePosY < coloringView!!.bitmap!!.height) {
            coloringColor = coloringView!!.bitmap!!.getPixel(scalePosX, scalePosY)
        }
        val coloringAlpha = Color.alpha(coloringColor)
        val lineAlpha = Color.alpha(lineColor)
        val mixAlpha = 255
        // 按背景、涂色层、线稿层的透明度依次混合
        val bgWeight = (255 - coloringAlpha) / 255f
        val lineRest = (255 - lineAlpha) / 255f
        val coloringWeight = coloringAlpha / 255f
        val lineWeight = lineAlpha / 255f
        // Example: a white canvas background, opaque red coloring and a black line at alpha 128
        // give bgWeight 0, lineRest 127/255 and lineWeight 128/255. Red is then 255 * 127 / 255 =
        // 127, so the result is (255, 127, 0, 0).
        val red = Color.red(canvasBgColor) * bgWeight * lineRest +
                Color.red(coloringColor) * coloringWeight * lineRest +
                Color.red(lineColor) * lineWeight
        val green: Float = Color.green(canvasBgColor) * bgWeight * lineRest +
                Color.green(coloringColor) * coloringWeight * lineRest +
                Color.green(lineColor) * lineWeight
        val blue: Float = Color.blue(canvasBgColor) * bgWeight * lineRest +
                Color.blue(coloringColor) * coloringWeight * lineRest +
                Color.blue(lineColor) * lineWeight
        return Color.argb(mixAlpha, red.toInt(), green.toInt(), blue.toInt())
    }
    
    val coloringBitmap: Bitmap?
        get() = coloringView?.bitmap

    val lineBitmap: Bitmap?
        get() = lineView?.bitmap

    val chartletData: ArrayList<ChartletData>
        get() = chartletView?.data ?: ArrayList()

    /**
     * Guide playback position while in line mode with a guide, otherwise -1.
     */
    val lineModePos: Int
        get() = if (coloringView == null && svgView != null) {
            svgView!!.actualUserPlayPos
        } else -1

    /**
     * Builds a square thumbnail at the dialog image size. It paints the background, then the
     * coloring layer (or, for a guide still in early progress, the guide preview), then the line
     * art and stickers. Each layer's top-left square of its own width is scaled into the thumbnail
     * with bitmap filtering and anti-aliasing; the guide preview uses the view-sized square.
     */
    fun getPreBitmap(): Bitmap {
        val size = resources.getDimensionPixelSize(R.dimen.dialog_img_width)
        val dstBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val dstCanvas = Canvas(dstBitmap)
        val array = context.obtainStyledAttributes(null, intArrayOf(R.attr.canvasBg))
        dstCanvas.drawColor(array.getColor(0, Color.TRANSPARENT))
        array.recycle()
        dstCanvas.drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        val viewSize = ViewSize
        val srcRect = Rect(0, 0, viewSize.viewWidth, viewSize.viewWidth)
        val desRect = Rect(0, 0, size, size)

        var waterLayer: Bitmap? = null
        var strokeLayer: Bitmap? = null
        var maskLayer: Bitmap? = null
        if (coloringView != null && coloringView!!.bitmap != null && !coloringView!!.bitmap!!.isRecycled) {
            waterLayer = coloringView!!.bitmap
            srcRect.set(0, 0, waterLayer!!.width, waterLayer.width)
            dstCanvas.drawBitmap(waterLayer, srcRect, desRect, null)
        } else if (svgView != null && svgView!!.isLowProgress()) {
            waterLayer = svgView!!.getPreViewSvgBitmap()
            if (waterLayer != null && !waterLayer.isRecycled) {
                dstCanvas.drawBitmap(waterLayer, srcRect, desRect, null)
            }
        }
        if (lineView != null && lineView!!.bitmap != null && !lineView!!.bitmap!!.isRecycled) {
            strokeLayer = lineView!!.bitmap
            srcRect.set(0, 0, strokeLayer!!.width, strokeLayer.width)
            dstCanvas.drawBitmap(strokeLayer, srcRect, desRect, null)
        }
        if (chartletView != null && chartletView!!.bitmap != null && !chartletView!!.bitmap!!.isRecycled) {
            maskLayer = chartletView!!.bitmap
            srcRect.set(0, 0, maskLayer!!.width, maskLayer.width)
            dstCanvas.drawBitmap(maskLayer, srcRect, desRect, null)
        }
        return dstBitmap
    }

    /**
     * Returns 1 when there is nothing to redo, 2 when this redo reached the newest step and 3 when
     * more remain. The step's action moves from undoRedoStack back to mData, and redrawSteps
     * rebuilds the layer, which may shorten the history if the step's bitmap is no longer cached.
     */
    fun redo(): Int {
        if (currentStep == maxStep) return 1
        busy = false
        currentStep++
        if (mData != null) {
            mData!!.add(undoRedoStack.pop())
        }
        redrawSteps()
        return if (currentStep == maxStep) 2 else 3
    }

    /**
     * Mirror of redo, with savedStep as the floor: 1 means nothing to undo, 2 means the floor was
     * reached and 3 means more undo remains. The undone step's bitmap stays in the cache so that
     * redo can replay it.
     */
    fun undo(): Int {
        if (currentStep == savedStep) return 1
        busy = false
        currentStep--
        if (mData != null) {
            mData!!.removeAt(mData!!.size - 1)?.also {
                undoRedoStack.push(it)
            }
        }
        redrawSteps()
        return if (currentStep == savedStep) 2 else 3
    }

    /**
     * Stops the worker thread and releases every layer; afterwards the view holds no layer
     * references.
     */
    fun release() {
        try {
            workThread.quit()
        } catch (ignored: Exception) {
        }
        coloringTopView?.release()
        coloringView?.release()
        lineView?.recycle()
        lineTopView?.release()
        chartletView?.release()
        maskView?.release()
        svgView?.stopPathAnimation()
        coloringTopView = null
        coloringView = null
        lineView = null
        lineTopView = null
        chartletView = null
        maskView = null
        svgView = null
    }

    fun finishSvgAnimation() {
        svgView?.finishAnimation()
    }

    /**
     * Always measures as a square of the shared view width, whatever size the parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = ViewSize.viewWidth
        setMeasuredDimension(size, size)
    }

    /**
     * Dispatches one touch event by brush. event supplies the coordinates used for drawing, while
     * oldEvent supplies the historical samples for smooth strokes. A press returns false when
     * touch is closed, when a single-color bucket would repeat the last fill in the same region,
     * or when area selection starts outside any region.
     */
    fun handleTouch(event: MotionEvent?, oldEvent: MotionEvent): Boolean {
        if (event == null) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (closeTouch) return false
                // If the finger lifted earlier but the ripple never finished, that ripple is
                // stopped and no longer commits automatically.
                if (pendingDraw) {
                    coloringTopView?.stopAnimation()
                    pendingDraw = false
                }
                if (PenEnum.Bucket.getClsName() == mBrushName) {
                    var colorToFill = if (colorful) {
                        PaletteHelper.pickRandomColor(context)
                    } else {
                        penColor
                    }
                    // Same-region refill check: the label under this tap is compared with the
                    // label under the previous bucket fill's first point. In colorful mode up to 6
                    // random picks are tried to get a color different from the previous fill; in
                    // single-color mode, an identical color makes the tap a no-op.
                    val list = mData
                    if (list != null && list.isNotEmpty()) {
                        val lastAction = list[list.size - 1]
                        if (lastAction.brushName == PenEnum.Bucket.getClsName()) {
                            val firstPoint = lastAction.points[0]
                            val filledLabel = fillMap?.getLabel((event.x * scale).toInt(), (event.y * scale).toInt())
                            val lastLabel = fillMap?.getLabel((firstPoint.x * scale).toInt(), (firstPoint.y * scale).toInt())
                            // 同一区域再次填充时避免重复使用上次的颜色
                            if (filledLabel == lastLabel) {
                                if (colorful) {
                                    for (i in 0 until 6) {
                                        colorToFill = PaletteHelper.pickRandomColor(context)
                                        if (colorToFill != lastAction.color) {
                                            break
                                        }
                                    }
                                } else {
                                    if (colorToFill == lastAction.color) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                    // cropRegionAt returns the filled region as a positioned bitmap in layer
                    // coordinates. The ripple displays it, and onRippleFinished hands it back for
                    // committing. When it returns null, no ripple or step is created.
                    val pos = fillMap?.cropRegionAt((event.x * scale).toInt(), (event.y * scale).toInt(), colorToFill)
                    if (pos != null) {
                        val tmpAction = Action(mBrushName!!).apply {
                            points.add(Point(event.x, event.y, System.currentTimeMillis()))
                        }
                        tmpAction.color = colorToFill
                        coloringTopView?.startRipple(event.x * scale, event.y * scale, pos, tmpAction, this@PaintingView)
                    }
                    // The pending state of the previous fill is cleared for this new gesture.
                    pendingAction = null
                    pendingPosBitmap = null
                    touchCanceled = false
                    return true
                } else if (PenEnum.Wand.getClsName() == mBrushName) {
                    // The wand brush places a sticker on each press, and the result selects which
                    // listener callback fires. No PaintTask runs, and touchEnded is set at once so
                    // that moves are ignored.
                    addChartletView()
                    val hasChartlet = chartletView?.addChartlet(event, scale)
                    if (hasChartlet == true) {
                        paintingListener?.onStickersChanged()
                    } else if (hasChartlet == false) {
                        paintingListener?.onStickerMissed()
                    }
                    touchEnded = true
                    return true
                } else if (PenEnum.Eraser.getClsName() == mBrushName) {
                    // An eraser press records its time so that a quick tap can remove a sticker in
                    // ACTION_UP.
                    lastTouchTime = System.currentTimeMillis()
                } else if (PenEnum.PathSmooth.getClsName() == mBrushName) {
                    // Smooth path strokes are drawn in this method straight onto the live line
                    // layer, without the worker.
                    brush = PathSmoothBrush(context)
                    brush?.setLineBrush(true)
                    brush?.addPoint(Point(event.x, event.y, System.currentTimeMillis()))
                    // setItemScale receives this view's own scaleX.
                    brush?.setItemScale(scaleX)
                    brush?.setColor(if (colorful) {
                        PaletteHelper.pickRandomColor(context)
                    } else penColor)
                    parent.requestDisallowInterceptTouchEvent(true)
                    touchEnded = false
                    touchCanceled = false
                    return true
                }
                touchEnded = false
                touchCanceled = false
                lastPoint = null
                // With area selection, the region under the press is looked up and its mask bitmap
                // is cached under the region key, so later presses reuse it. The mask is then
                // given to the mask view together with the coloring bitmap. A label of 0, or no
                // segmenter, rejects the press.
                if (areaSelect && coloringTopView != null) {
                    val localPathId = fillMap?.getLabel((event.x * scale).toInt(), (event.y * scale).toInt())
                    if (localPathId != null && localPathId.toInt() != 0) {
                        val cacheKey = toSvgKey(localPathId)
                        var regionCache = strokeCache.get(cacheKey)
                        if (regionCache == null) {
                            regionCache = fillMap!!.getRegionBitmap(localPathId)
                            strokeCache.put(cacheKey, regionCache)
                        }
                        maskView?.setCtrlArea(coloringView!!.bitmap!!, regionCache!!)
                    } else {
                        return false
                    }
                }
                // The worker takes over from here, and its first point is the press itself.
                workHandler.post(PaintTask(Point(event.x, event.y, System.currentTimeMillis())))
                parent.requestDisallowInterceptTouchEvent(true)
            }
            // Moves from worker-drawn brushes only overwrite lastPoint, so if the worker lags,
            // intermediate points are dropped and only the newest is drawn. Smooth strokes add
            // every historical sample, mapped through the parent layout, and redraw immediately.
            MotionEvent.ACTION_MOVE -> {
                if (!touchEnded) {
                    val time = System.currentTimeMillis()
                    if (brush != null && brush is PathSmoothBrush) {
                        val historySize = oldEvent.historySize
                        if (historySize > 0) {
                            for (i in 0 until historySize) {
                                brush?.addPoint((parent as ScaleChildFrameLayout).toPoint(oldEvent.getHistoricalX(i), oldEvent.getHistoricalY(i), time))
                            }
                        }
                        brush?.addPoint(Point(event.x, event.y, time))
                        brush?.drawStroke(lineTopView?.canvas)
                        lineTopView?.invalidate()
                    } else {
                        lastPoint = Point(event.x, event.y, time)
                    }
                }
            }
            // Marks the gesture as ended and cancelled, which stops the worker loop and makes
            // finishPaint discard the stroke. Bucket ripples are cancelled, the last sticker is
            // undone and a live smooth stroke is wiped.
            MotionEvent.ACTION_CANCEL -> {
                touchEnded = true
                touchCanceled = true
                if (PenEnum.Bucket.getClsName() == mBrushName) {
                    coloringTopView?.cancelAnimation()
                    if (pendingPosBitmap != null && pendingAction != null) {
                        coloringTopView?.clearCanvas()
                    }
                } else if (PenEnum.Wand.getClsName() == mBrushName) {
                    chartletView?.undoLast()
                    paintingListener?.onStickersChanged()
                } else if (brush != null && brush is PathSmoothBrush) {
                    lineTopView?.clear()
                }
            }
            // Bucket: commit now if the ripple already delivered its region; otherwise set
            // pendingDraw so that onRippleFinished commits it.
            MotionEvent.ACTION_UP -> {
                if (PenEnum.Bucket.getClsName() == mBrushName) {
                    val localPosBitmap = pendingPosBitmap
                    val localAction = pendingAction
                    if (localPosBitmap != null && localAction != null && !touchCanceled) {
                        commitPosBitmap(localPosBitmap, localAction)
                    } else {
                        pendingDraw = true
                    }
                }
                // A release within 200 ms of the last eraser press counts as a tap that may erase
                // a sticker. If one is erased, the gesture ends here and the worker's stroke is
                // discarded.
                if (System.currentTimeMillis() - lastTouchTime < 200) {
                    if (chartletView?.eraseChartlet(event, scale) == true) {
                        paintingListener?.onStickersChanged()
                        touchCanceled = true
                        touchEnded = true
                        return true
                    }
                }
                // A release that did not end the gesture earlier resets the guide's user play
                // position.
                if (!touchEnded) {
                    if (svgView != null) {
                        svgView!!.resetUserPlayPos()
                    }
                }
                if (brush is PathSmoothBrush) {
                    // 笔画有有效范围时才提交
                    if (brush!!.maxX.toInt() > brush!!.minX.toInt() && brush!!.maxY.toInt() > brush!!.minY.toInt()) {
                        if (!touchCanceled) {
                            brush?.endStroke()
                            // The stroke is captured as a step before its live layer is merged
                            // into the line layer, because captureStroke crops from the live
                            // layer.
                            captureStroke()
                            if (lineTopView != null) {
                                lineView?.canvas?.drawBitmap(lineTopView!!.bitmap!!, 0f, 0f, null)
                                lineView?.invalidate()
                            }
                            paintingListener?.onStepCommitted()
                            if (svgView != null) {
                                paintingListener?.onGuidedStrokeDone()
                            }
                        }

                        lineTopView?.clear()
                    }
                    // The brush is dropped so that a later press starts a new one and later moves
                    // are not routed to it.
                    brush = null
                }
                touchEnded = true
            }
        }
        return true
    }

    /**
     * Guide finished: touch is re-enabled and the guide view is removed.
     */
    override fun onComplete() {
        closeTouch = false
        paintingListener?.onGuideFinished()
        removeView(svgView)
        svgView = null
    }

    override fun onBatch(groups: List<SvgPathDrawer.PathGroup>?, totalPathCount: Int) {
        closeTouch = false
        paintingListener?.onGuideStepShown()
    }

    /**
     * Bucket ripple done: commit now if the finger already lifted, otherwise keep the region for
     * ACTION_UP.
     */
    override fun onRippleFinished(posBitmap: PosBitmap, brushAction: Action) {
        if (pendingDraw) {
            commitPosBitmap(posBitmap, brushAction)
            pendingDraw = false
        } else {
            pendingPosBitmap = posBitmap
            pendingAction = brushAction
        }
    }

    /**
     * Records the fill as a new step. The action goes to mData, the region is painted onto the
     * coloring layer, and its bitmap is cached under the new step number so that undo can leave it
     * out and redo can replay it. maxStep follows currentStep, so no higher step remains redoable.
     */
    private fun commitPosBitmap(posBitmap: PosBitmap, brushAction: Action) {
        mData?.add(brushAction)
        coloringView?.canvas?.drawBitmap(posBitmap.bitmap, posBitmap.x.toFloat(), posBitmap.y.toFloat(), null)
        coloringView?.invalidate()
        coloringTopView?.clearCanvas()
        currentStep++
        maxStep = currentStep
        strokeCache.put(toStepKey(currentStep), posBitmap)
        paintingListener?.onStepCommitted()
    }

    /**
     * Rebuilds the active layer (the coloring layer when visible, otherwise the line layer) by
     * clearing it, painting cacheBitmap and replaying steps savedStep + 1 through currentStep. For
     * example, with savedStep 2 and currentStep 5, keys 3, 4 and 5 are drawn; if key 4 is no
     * longer cached, currentStep and maxStep become 3 and step 5 is lost.
     */
    private fun redrawSteps() {
        var redrawCanvas: Canvas? = null
        if (coloringView != null && coloringView!!.visibility == VISIBLE) {
            redrawCanvas = coloringView!!.canvas
        } else if (lineView != null) {
            redrawCanvas = lineView!!.canvas
        }
        redrawCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (cacheBitmap != null && redrawCanvas != null) {
            redrawCanvas.drawBitmap(cacheBitmap!!, 0f, 0f, null)
        }
        var step = savedStep + 1
        while (step in 1..currentStep) {
            val pos = strokeCache[toStepKey(step)]
            if (pos == null) {
                // 缓存中缺失的步骤及之后的步骤都不再可用
                currentStep = step - 1
                maxStep = currentStep
                break
            }
            // Eraser steps hold the erased shape, so drawing them with DST_OUT removes that shape
            // from what is already drawn.
            if (pos.isEraser) {
                val eraser = Paint().apply {
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                }
                redrawCanvas?.drawBitmap(pos.bitmap, pos.x.toFloat(), pos.y.toFloat(), eraser)
            } else {
                redrawCanvas?.drawBitmap(pos.bitmap, pos.x.toFloat(), pos.y.toFloat(), null)
            }
            step++
        }
        // The layer is invalidated only when this runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (coloringView?.visibility == VISIBLE) {
                coloringView?.invalidate()
            } else {
                lineView?.invalidate()
            }
        }
    }

    /**
     * Drops the steps that could be redone. For example, with currentStep 3 and maxStep 6, keys 4,
     * 5 and 6 are removed; remove does not count as eviction, so nothing is baked into the base.
     */
    private fun clearRedoHistory() {
        undoRedoStack.clear()
        for (step in currentStep + 1..maxStep) {
            strokeCache.remove(toStepKey(step))
        }
        maxStep = currentStep
    }

    /**
     * Worker-thread stroke for the brushes that reach the default press path. It draws onto the
     * live line layer, or onto the top coloring layer when no live line layer exists, until the
     * gesture ends. It then hands the merge and capture to the UI thread and waits for them to
     * finish.
     */
    private inner class PaintTask(private val firstPoint: Point) : Runnable {
        /**
         * Makes both live layers redraw continuously while the worker draws into them.
         */
        private fun enableUpdateWithoutStop(view: PaintingView) {
            view.lineTopView?.setUpdateWithoutStop(true)
            view.coloringTopView?.updateWithoutStop = true
        }

        /**
         * Runs on the UI thread after the worker's loop. Unless the stroke was cancelled or empty,
         * the live layers are merged onto their base layers, with erasers punching out via
         * DST_OUT, and listeners are told of the step only when it was captured. The overlays are
         * always cleared and waiting released, which lets the worker return.
         */
        private fun finishPaint(view: PaintingView, drawOver: Boolean) {
            if (view.brush!!.maxX >= view.brush!!.minX && !view.touchCanceled) {
                if (view.lineTopView != null) {
                    val pos = if (view.brush is EraserBrush) {
                        Paint().apply {
                            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                        }
                    } else null
                    val modeCanvas = view.lineView?.canvas
                    modeCanvas?.drawBitmap(view.lineTopView!!.bitmap!!, 0f, 0f, pos)
                    view.lineView?.invalidate()
                }
                val topBitmap = view.coloringTopView?.bitmap
                if (topBitmap != null && !topBitmap.isRecycled) {
                    val colorCanvas = view.coloringView?.canvas
                    val colorPaint = if (view.brush is EraserBrush) {
                        Paint().apply {
                            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                        }
                    } else null
                    colorCanvas?.drawBitmap(view.coloringTopView!!.bitmap!!, 0f, 0f, colorPaint)
                    view.coloringView?.invalidate()
                }
                if (drawOver) {
                    view.paintingListener?.onStepCommitted()
                    if (view.svgView != null) {
                        view.paintingListener?.onGuidedStrokeDone()
                    }
                }
            }
            view.maskView?.reset()
            view.lineTopView?.clear()
            view.coloringTopView?.clearCanvas()
            view.waiting = false
        }

        override fun run() {
            if (mBrushName == null) return
            brush = BrushFactory.createBrush(context, mBrushName!!) ?: return
            brush?.setLineBrush(lineTopView?.canvas != null)
            if (lineTopView?.canvas == null) {
                // Only coloring-layer brushes are given the layer scale.
                brush?.scale = scale
            }
            val drawCanvas = lineTopView?.canvas ?: coloringTopView?.canvas
            if (brush == null || drawCanvas == null) return
            uiHandler.post { enableUpdateWithoutStop(this@PaintingView) }
            if (!busy) {
                // The first worker stroke after an undo or redo discards the redo history.
                clearRedoHistory()
                busy = true
            }
            // In guided mode, the eraser gets a mask built from the guide paths and the current
            // step position at the view size; otherwise its mask is reset.
            if (brush is EraserBrush) {
                val eraser = brush as EraserBrush
                if (svgView != null) {
                    val allPaths = svgView?.paths
                    val stepPos = svgView?.curStepPos
                    eraser.buildEraserMask(allPaths, stepPos, width, height)
                } else {
                    eraser.resetMask()
                }
            }
            brush?.setItemScale(scaleX)
            brush?.setColor(if (colorful) {
                PaletteHelper.pickRandomColor(context)
            } else penColor)
            brush?.addPoint(firstPoint)
            // 在工作线程中持续消费触摸线程给出的最新点，直到抬起或取消
            while (!touchEnded) {
                // Each published point is consumed once and then cleared, and the stroke is drawn
                // only when the brush accepts the point.
                lastPoint?.let { pt ->
                    if (brush?.addPoint(pt) == true) {
                        brush?.drawStroke(drawCanvas)
                    }
                    lastPoint = null
                }
            }
            lastPoint = null
            // Once the gesture ends, the stroke is closed and drawn a final time.
            brush?.endStroke()
            brush?.drawStroke(drawCanvas)
            lineTopView?.setUpdateWithoutStop(false)
            coloringTopView?.updateWithoutStop = false
            // Area selection clips the finished coloring stroke to the selected region and narrows
            // the brush bounds to the region's rectangle, so the captured step covers only that
            // rectangle.
            if (coloringTopView != null && areaSelect) {
                maskView?.ctrlBitmap?.let { ctrlPos ->
                    brush?.action?.areaCtrl = true
                    val clearPaint = Paint().apply {
                        color = Color.BLACK
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    }
                    val leftFill = ctrlPos.x.toFloat()
                    val topFill = ctrlPos.y.toFloat()
                    val rightFill = (ctrlPos.x + ctrlPos.bitmap.width).toFloat()
                    val bottomFill = (ctrlPos.y + ctrlPos.bitmap.height).toFloat()
                    val surfaceW = coloringTopView?.canvas?.width?.toFloat() ?: 1f
                    val surfaceH = coloringTopView?.canvas?.height?.toFloat() ?: 1f
                    // 清除选区矩形以外的部分，再按选区形状裁剪
                    coloringTopView?.canvas?.drawRect(0f, 0f, leftFill, bottomFill, clearPaint)
                    coloringTopView?.canvas?.drawRect(leftFill, 0f, surfaceW, topFill, clearPaint)
                    coloringTopView?.canvas?.drawRect(rightFill, topFill, surfaceW, surfaceH, clearPaint)
                    coloringTopView?.canvas?.drawRect(0f, bottomFill, rightFill, surfaceH, clearPaint)
                    clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                    coloringTopView?.canvas?.drawBitmap(ctrlPos.bitmap, ctrlPos.x.toFloat(), ctrlPos.y.toFloat(), clearPaint)
                    if (leftFill > brush!!.minX) brush!!.minX = leftFill
                    if (rightFill < brush!!.maxX) brush!!.maxX = rightFill
                    if (topFill > brush!!.minY) brush!!.minY = topFill
                    if (bottomFill < brush!!.maxY) brush!!.maxY = bottomFill
                }
            }
            // A stroke counts only if its truncated bounds span at least one pixel in both
            // directions and it was not cancelled. For example, minX 10.2 and maxX 10.9 both
            // truncate to 10, so the stroke is dropped.
            var done = false
            if (brush!!.maxX.toInt() > brush!!.minX.toInt() &&
                brush!!.maxY.toInt() > brush!!.minY.toInt() &&
                !touchCanceled
            ) {
                done = true
            }
            isRestoring = true
            waiting = true
            uiHandler.post {
                // Captured on the UI thread so history changes never race with undo or redo.
                if (done) captureStroke()
                finishPaint(this@PaintingView, done)
            }
            // The worker blocks until finishPaint clears waiting. Because PaintTasks run one after
            // another on this thread, the next stroke cannot replace brush before captureStroke
            // has read it.
            while (waiting) {
                SystemClock.sleep(10)
            }
        }
    }

    /**
     * Turns the current brush's bounding box into a new step. The box is clamped to the view and
     * to the source bitmap, cropped from the live line layer or else the top coloring layer, and
     * cached as a positioned bitmap marked as an eraser when it is one. For example, minX -5 and
     * maxX 120.4 on a 1080 px view give startX 0 and a width of ceil(120.4) - 0 = 121.
     */
    private fun captureStroke() {
        val localBrush = brush ?: return
        val sourceBitmap = lineTopView?.bitmap
            ?: coloringTopView?.bitmap
            ?: return
        val viewW = Math.min(width, sourceBitmap.width)
        val viewH = Math.min(height, sourceBitmap.height)
        val startX = if (localBrush.minX > 0) localBrush.minX else 0f
        val startY = if (localBrush.minY > 0) localBrush.minY else 0f
        val endX = if (localBrush.maxX < viewW) localBrush.maxX else viewW.toFloat()
        val endY = if (localBrush.maxY < viewH) localBrush.maxY else viewH.toFloat()
        val bmpW = Math.ceil(endX.toDouble()).toInt() - startX.toInt()
        val bmpH = Math.ceil(endY.toDouble()).toInt() - startY.toInt()
        // An empty box records nothing, so mData and the counters stay unchanged.
        if (bmpW > 0 && bmpH > 0) {
            mData?.add(localBrush.action)
            val newBitmap = Bitmap.createBitmap(sourceBitmap, startX.toInt(), startY.toInt(), bmpW, bmpH)
            // Offsets are truncated to whole pixels to match the crop origin.
            val posBitmap = PosBitmap(startX.toInt().toFloat(), startY.toInt().toFloat(), newBitmap, localBrush is EraserBrush)
            currentStep++
            maxStep = currentStep
            strokeCache.put(toStepKey(currentStep), posBitmap)
        }
    }

    /**
     * The mask layer is managed only while the top coloring layer exists; in line mode the flag is
     * just stored, and switchLayer applies it later.
     */
    fun setAreaSelect(isAreaSelect: Boolean) {
        areaSelect = isAreaSelect
        if (coloringTopView != null) {
            if (isAreaSelect || PenEnum.Bucket.getClsName() == mBrushName) {
                addMaskView()
                maskView?.visibility = INVISIBLE
            } else {
                removeView(maskView)
                maskView?.release()
                maskView = null
            }
        }
    }

    companion object
}
