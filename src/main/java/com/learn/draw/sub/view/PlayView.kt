/*
 * Replays a saved drawing record as an animation inside the view. loadRecord loads the work with
 * its actions and chartlets, builds the region segmenter on a worker thread, then calls
 * startPlaying from the UI thread. The play thread redraws the work in stages: picture outlines,
 * then each action point by point, then chartlet stamps, then a background image that fades in.
 * After each step it calls postInvalidate and sleeps about 20 ms. onDraw composites the shared
 * bitmaps and the alpha field, so both threads touch them. An interrupted replay hands cleanup to
 * releaseBitmaps, which runs through post on the UI thread.
 */
package com.learn.draw.sub.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.caverock.androidsvg.SVG
import com.ixtafen.billing.BillingManager
import com.ixtafen.img_loader.thread.ThreadPools
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.brush.GestureLineBrush
import com.learn.draw.sub.brush.GlowGestureLineBrush
import com.learn.draw.sub.brush.PathSmoothBrush
import com.learn.draw.sub.config.BrushFactory
import com.learn.draw.sub.config.ShapeFitter
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.data.PosBitmap
import com.learn.draw.sub.dialog.LoadingDialog
import com.learn.draw.sub.export.SpriteSegmenter
import com.learn.draw.sub.export.SvgPathDrawer
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.BaseRepository
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import java.util.Random
import kotlin.math.max
import kotlin.math.sqrt

class PlayView: View {
    /**
     * Largest number of points a non-smooth brush draws between screen refreshes; smooth brushes
     * use three times this, 150.
     */
    private val flushCount = 50
    /**
     * Replaced in loadRecord from work.isBlackBackground; onDraw fills the view with it and eraser
     * brushes paint with it.
     */
    private var backgroundColor = Color.BLACK
    /**
     * Decoded once when the view is built; onDraw draws it at the bottom-right corner.
     */
    val watermaker =  BitmapFactory.decodeResource(context.resources, R.drawable.ic_watermaker)
    /**
     * Gap in pixels between the watermark and the right and bottom edges.
     */
    val wmPadding = context.resources.getDimensionPixelSize(R.dimen.dimen_6dp)

    /**
     * Replayed in list order; set only by loadRecord, which must run before startPlaying because
     * the thread dereferences it with !!.
     */
    private var actions: ArrayList<Action>? = null
    private var chartlets: ArrayList<ChartletData>? = null
    private var work: Work? = null
    /**
     * Holds fills, bucket results, area-limited strokes and non-line brushes; it outlives a replay
     * and receives drawnBitmap's content when playback is interrupted.
     */
    private var baseBitmap: Bitmap? = null
    /**
     * Layer for line strokes, created lazily in startPlaying and dropped by releaseBitmaps.
     */
    private var drawnBitmap: Bitmap? = null
    /**
     * Scratch layer for ripples, region masking and line erasing; it is composited into another
     * layer and cleared before reuse.
     */
    private var brushBitmap: Bitmap? = null
    private var mainCanvas: Canvas? = null
    private var brushCanvas: Canvas? = null
    private var baseCanvas: Canvas? = null
    /**
     * Built in loadRecord from work.areaPath; while null, bucket actions draw nothing and
     * area-limited actions are skipped.
     */
    var areaHelper: SpriteSegmenter? = null
    /**
     * releaseBitmaps compares its identity against the calling thread to tell whether a newer
     * replay owns the bitmaps.
     */
    private var playThread: Thread? = null
    private var backgroundBitmap: Bitmap? = null
    /**
     * Stays 0 until the background fade, when the play thread raises it in steps to 255; onDraw
     * uses it as the background image's paint alpha.
     */
    private var alpha = 0

    /**
     * Covers the whole square bitmap; backgroundSrcRect is reset to the background image's own
     * size once that image is loaded.
     */
    private var srcRect: Rect? = null
    private var backgroundSrcRect: Rect? = null
    private var dstRect: Rect? = null
    /**
     * With DST_IN, a stroke drawn on the scratch layer keeps only the pixels where the region mask
     * is opaque.
     */
    private val maskPaint = Paint().apply {
        color = Color.BLACK
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    /**
     * Both sides use ViewSize.viewWidth, so every layer is square; onDraw stretches it to the
     * view's real size through dstRect.
     */
    init {
        val size = ViewSize.viewWidth
        baseBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        baseCanvas = Canvas(baseBitmap!!)
        srcRect = Rect(0, 0, size,size)
        backgroundSrcRect = Rect(0, 0, size,size)
        dstRect = Rect()
    }

    /**
     * Captures the calling play thread and runs the cleanup on the UI thread through post, so it
     * never races onDraw. Before dropping the line layer, it copies that layer into baseBitmap so
     * the last frame stays visible.
     */
    private fun releaseBitmaps() {
        val owner = Thread.currentThread()
        post {
            // A replay started in the meantime owns the bitmaps now.
            if (playThread !== owner) return@post
            baseCanvas?.drawBitmap(drawnBitmap!!, 0f, 0f, null)

            mainCanvas = null
            brushCanvas = null
            // A failed recycle is ignored and the fields are still cleared, so the next
            // startPlaying creates a new line layer.
            try {
                drawnBitmap?.recycle()
                brushBitmap?.recycle()
                backgroundBitmap?.recycle()
            } catch (_: Exception) {}
            drawnBitmap = null
            backgroundBitmap = null
            brushBitmap = null
        }
    }

    /**
     * Only sets the interrupt flag; the thread stops at its next isInterrupted check.
     * SystemClock.sleep keeps the flag set and does not throw.
     */
    fun stopPlaying() {
        playThread?.interrupt()
    }

    /**
     * Blocks the caller until the play thread ends. A cleanup that thread posted runs later and
     * finds baseCanvas null, so it skips the copy into baseBitmap.
     */
    fun release() {
        stopPlaying()
        playThread?.join()
        if (baseBitmap?.isRecycled == false) {
            baseBitmap?.recycle()
        }
        baseCanvas = null
        baseBitmap = null
    }

    /**
     * Does nothing while a replay is still running or after release has dropped baseBitmap.
     */
    fun startPlaying() {
        if (playThread != null && playThread!!.isAlive) return
        if (baseBitmap == null) return
        if (drawnBitmap == null) {
            drawnBitmap = Bitmap.createBitmap(baseBitmap!!.width, baseBitmap!!.height, Bitmap.Config.ARGB_8888)
            mainCanvas = Canvas(drawnBitmap!!)
        }

        playThread = Thread {
            // Both layers are cleared so every replay starts from an empty picture.
            alpha = 0
            mainCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            baseCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Picture-based works first get their outline paths drawn in black on the line layer.
            if (work!!.isPictureBased) {
                val repository: BaseRepository<Picture> = PictureRepository()
                val picture = repository.load(work!!.picId)
                val content = picture?.content
                if (content != null) {
                    SvgPathDrawer(context, content).drawPaths(Color.BLACK, mainCanvas)
                    if (playThread?.isInterrupted == true) {
                        releaseBitmaps()
                        return@Thread
                    }
                    postInvalidate()
                    SystemClock.sleep(20)
                }
            }

            // 画相关信息
            var lastDrawTime = 0L
            // The ripple graphic is parsed at the first bucket action and reused for later ones.
            var svg: SVG? = null
            for (action in actions!!) {
                // Bucket fill: cropRegionAt returns the colored region under the first point with
                // its position, and a growing ripple reveals it.
                if (action.brushName == PenEnum.Bucket.clsName) {
                    val point = action.points[0]
                    val bitmap = areaHelper?.cropRegionAt(point.x.toInt(), point.y.toInt(), action.color)
                    if (bitmap != null) {
                        if (svg == null) {
                            svg = SVG.getFromResource(resources, R.raw.ripple)
                        }
                        // Horizontal distance from the tap to the farther edge of the region's
                        // box. For example, a box at x 100 with width 200 and a tap at 150 give
                        // max(50, 150) = 150.
                        val dx = max(point.x - bitmap.x, bitmap.x + bitmap.bitmap.width - point.x)
                        val dy = max(point.y - bitmap.y, bitmap.y + bitmap.bitmap.height - point.y)
                        // Three times the tap-to-corner diagonal, so the largest ripple covers the
                        // box from any tap point.
                        val width = sqrt((dx * dx + dy * dy).toDouble()).toFloat() * 3
                        val paint = Paint().apply {
                            style = Paint.Style.FILL
                            color = Color.BLACK
                        }
                        val rect = Rect(
                            bitmap.x.toInt(),
                            bitmap.y.toInt(),
                            bitmap.x.toInt() + bitmap.bitmap.width,
                            bitmap.y.toInt() + bitmap.bitmap.height
                        )
                        // Dividing by the viewBox width makes zoom scale the ripple to width·i
                        // pixels, centred on the tap by the translate below.
                        val svgSize = svg!!.documentViewBox.width()
                        if (brushCanvas == null) {
                            // Created once at base size on first need, or otherwise cleared so
                            // strokes from an earlier action don't leak into this one.
                            brushBitmap = Bitmap.createBitmap(baseBitmap?.width ?: return@Thread, baseBitmap?.height ?: return@Thread, Bitmap.Config.ARGB_8888)
                            brushCanvas = Canvas(brushBitmap!!)
                        } else {
                            brushCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        }
                        // The ripple grows in steps of 0.2 up to full size, with one frame per
                        // step.
                        var i = 0.2f
                        while (i <= 1) {
                            val zoom = width * i / svgSize
                            brushCanvas!!.save()
                            brushCanvas!!.translate(point.x - zoom * svgSize / 2, point.y - zoom * svgSize / 2)
                            brushCanvas!!.scale(zoom, zoom)
                            svg.renderToCanvas(brushCanvas)
                            brushCanvas!!.restore()
                            // SRC_IN keeps the region's colored pixels only where the ripple is
                            // drawn; DST_IN is restored afterward for area-limited strokes.
                            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                            brushCanvas!!.drawBitmap(bitmap.bitmap, bitmap.x, bitmap.y, maskPaint)
                            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                            // Only the region's bounding box is copied onto the base layer.
                            baseCanvas?.drawBitmap(brushBitmap!!, rect, rect, null)
                            i += 0.2f
                            val time = System.currentTimeMillis()
                            val remaining = lastDrawTime + 20 - time
                            if (playThread?.isInterrupted == true) {
                                releaseBitmaps()
                                return@Thread
                            }
                            postInvalidate()
                            if (remaining > 0) {
                                SystemClock.sleep(remaining)
                            }
                            lastDrawTime = time
                        }
                    }
                } else if (action.brushName == PenEnum.GestureLine.clsName
                    || action.brushName == PenEnum.GlowGestureLine.clsName) {
                    // Gesture lines are drawn as one fitted shape, not point by point; an unknown
                    // brush skips the action.
                    val gestureBrush = BrushFactory.createBrush(context, action.brushName)
                        ?: continue

                    // The fitter gets a copy of the points. When it returns null nothing is drawn,
                    // but the frame pacing still runs.
                    val result = ShapeFitter.fit(ArrayList(action.points))
                    gestureBrush.setColor(action.color)
                    if (result != null) {
                        if (gestureBrush is GestureLineBrush) {
                            gestureBrush.drawGesture(result, mainCanvas)
                        } else if (gestureBrush is GlowGestureLineBrush) {
                            gestureBrush.drawGesture(result, mainCanvas)
                        }
                    }

                    val currentTime = System.currentTimeMillis()
                    val waitTime = lastDrawTime + 20 - currentTime

                    if (playThread?.isInterrupted == true) {
                        releaseBitmaps()
                        return@Thread
                    }

                    postInvalidate()
                    if (waitTime > 0) {
                        SystemClock.sleep(waitTime)
                    }
                    lastDrawTime = currentTime
                } else {
                    // Stroke brushes: an unknown brush name skips drawing and pacing for that
                    // action.
                    val brush = BrushFactory.createBrush(context, action.brushName)
                    if (brush != null) {
                        val isEraser = brush is EraserBrush
                        // The eraser paints the background colour and takes the action's scale.
                        if (isEraser) {
                            (brush as EraserBrush).setEraseColor(backgroundColor)
                            brush.setItemScale(action.scale)
                        }
                        brush.setColor(action.color)
                        // A smooth brush draws each segment straight onto the line layer, ignoring
                        // the target, area and eraser paths, and needs no endStroke.
                        val smoothBrush = brush as? PathSmoothBrush

                        // Line brushes draw on the line layer and all others on the base layer.
                        val targetCanvas = if (action.isLineBrush) {
                            mainCanvas
                        } else {
                            baseCanvas
                        }

                        var maskBitmap: PosBitmap? = null
                        var maskRect: Rect? = null
                        // Area-limited strokes and line erasers go to the scratch layer first, so
                        // they can be masked or subtracted.
                        if (action.areaCtrl || (action.isLineBrush && isEraser)) {
                            if (action.areaCtrl) {
                                val point = action.points[0]
                                // No segmenter, or label 0 under the first point, means no region,
                                // so the action is skipped.
                                val label = areaHelper?.getLabel(point.x.toInt(), point.y.toInt()) ?: continue
                                if (label.toInt() == 0) continue

                                val bitmap = areaHelper?.getRegionBitmap(label) ?: continue
                                maskBitmap = bitmap
                                // Bounding box of the region; it limits each copy from the scratch
                                // layer to the base layer.
                                maskRect = Rect(bitmap.x.toInt(), bitmap.y.toInt(), bitmap.x.toInt() + bitmap.bitmap.width, bitmap.y.toInt() + bitmap.bitmap.height)
                            }
                            if (brushCanvas == null) {
                                brushBitmap = Bitmap.createBitmap(baseBitmap?.width ?: return@Thread,
                                    baseBitmap?.height ?: return@Thread, Bitmap.Config.ARGB_8888)
                                brushCanvas = Canvas(brushBitmap!!)
                            } else {
                                brushCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            }
                        }

                        var count = 0
                        for (point in action.points) {
                            if (smoothBrush != null) {
                                smoothBrush.drawSegment(mainCanvas, point)
                            } else {
                                brush.addPoint(point)
                                if (action.areaCtrl) {
                                    brush.drawStroke(brushCanvas)
                                } else if (isEraser && action.isLineBrush) {
                                    brush.drawStroke(brushCanvas)
                                } else {
                                    brush.drawStroke(targetCanvas)
                                }
                            }
                            count++

                            val currentTime = System.currentTimeMillis()
                            val waitTime = lastDrawTime + 20 - currentTime

                            var maxCount = flushCount
                            if (smoothBrush != null) {
                                maxCount *= 3
                            }

                            // Refresh when maxCount points have piled up, or when less than 20 ms
                            // has passed since lastDrawTime, sleeping for the remainder in that
                            // case.
                            if (count >= maxCount || waitTime > 0) {
                                count = 0
                                // The scratch stroke is masked to the region with DST_IN and its
                                // box copied onto the base layer. The scratch is not cleared, so
                                // the stroke keeps growing across flushes.
                                if (action.areaCtrl) {
                                    // 区域模式
                                    brushCanvas?.drawBitmap(maskBitmap!!.bitmap, maskBitmap.x, maskBitmap.y, maskPaint)
                                    baseCanvas?.drawBitmap(brushBitmap!!, maskRect!!, maskRect, null)
                                }
                                // DST_OUT removes the scratch stroke's coverage from the line
                                // layer. The scratch is then cleared so the next flush subtracts
                                // only new points.
                                if (isEraser && action.isLineBrush) {
                                    val paint = Paint().apply {
                                        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                                    }
                                    mainCanvas?.drawBitmap(brushBitmap!!, 0f, 0f, paint)
                                    brushCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                                }

                                if (playThread?.isInterrupted == true) {
                                    releaseBitmaps()
                                    return@Thread
                                }

                                postInvalidate()
                                if (waitTime > 0) {
                                    SystemClock.sleep(waitTime)
                                }
                                lastDrawTime = currentTime
                            }
                        }

                        // endStroke finishes the path, and one last drawStroke goes to the same
                        // destination the points used.
                        if (smoothBrush == null) {
                            brush.endStroke()
                            if (action.areaCtrl) {
                                brush.drawStroke(brushCanvas)
                                brushCanvas?.drawBitmap(maskBitmap!!.bitmap, maskBitmap.x, maskBitmap.y, maskPaint)
                                baseCanvas?.drawBitmap(brushBitmap!!, maskRect!!, maskRect, null)
                            } else if (isEraser && action.isLineBrush) {
                                brush.drawStroke(brushCanvas)
                            } else {
                                brush.drawStroke(targetCanvas)
                            }
                        }

                        // Final erase pass for any points added since the last flush.
                        if (isEraser && action.isLineBrush) {
                            val paint = Paint().apply {
                                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                            }
                            mainCanvas?.drawBitmap(brushBitmap!!, 0f, 0f, paint)
                            brushCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        }

                        val currentTime = System.currentTimeMillis()
                        val waitTime = lastDrawTime + 20 - currentTime

                        if (playThread?.isInterrupted == true) {
                            releaseBitmaps()
                            return@Thread
                        }

                        postInvalidate()
                        if (waitTime > 0) {
                            SystemClock.sleep(waitTime)
                        }
                        lastDrawTime = currentTime
                    }
                }
            }

            // 画贴图
            if (!chartlets.isNullOrEmpty()) {
                for (i in chartlets!!.indices) {
                    val resId = ChartletDataEnum.findResId(chartlets!![i].resIndex) ?: continue
                    var bitmap = BitmapFactory.decodeResource(resources, resId)
                    val seed = chartlets!![i].time
                    val tx = chartlets!![i].x
                    val ty = chartlets!![i].y
                    val random = Random(seed)
                    // scale falls in 0.4–1.0, so targetScale falls in 0.8–2.0.
                    val scale = 0.4f + random.nextFloat()*0.6f
                    val targetScale = 2*scale
                    val dstBitmapWidth = bitmap.width
                    val dstBitmapHeight = bitmap.height
                    // The source diagonal sets the side of the square canvas, leaving room for any
                    // rotation. For example, a 100×100 image at targetScale 1.0 gives a diagonal
                    // of about 141.4, so a 141 px square.
                    val sqrt = sqrt((dstBitmapWidth*dstBitmapWidth+dstBitmapHeight*dstBitmapHeight).toDouble())
                    val width = (targetScale*sqrt).toInt()
                    val height = width
                    val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(newBitmap)
                    canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                    canvas.save()
                    // A fresh generator with the same seed, so the angle is its first nextInt, in
                    // −60..59 degrees.
                    val degree = Random(seed).nextInt(120)-60
                    canvas.rotate(degree.toFloat(), newBitmap.width/2.toFloat(), newBitmap.height/2.toFloat())
                    canvas.scale(targetScale, targetScale, newBitmap.width/2.toFloat(), newBitmap.height/2.toFloat())
                    val matrix = Matrix()
                    // Centres the source in the square before the scale and rotation, both taken
                    // about the centre.
                    matrix.setTranslate((newBitmap.width-bitmap.width)/2.toFloat(), (newBitmap.height-bitmap.height)/2.toFloat())
                    canvas.drawBitmap(bitmap, matrix, Paint().apply { isAntiAlias = true })
                    canvas.restore()
                    // The stamp is centred on (tx, ty); half its width is an integer division
                    // before the float subtraction.
                    mainCanvas?.drawBitmap(newBitmap, tx-newBitmap.width/2, ty-newBitmap.height/2, null)

                    if (playThread?.isInterrupted == true) {
                        releaseBitmaps()
                        return@Thread
                    }
                    postInvalidate()
                    SystemClock.sleep(20)
                }
            }

            // 画背景图
            if (backgroundBitmap == null) {
                // With no background path, or a file that fails to decode, the replay ends without
                // a fade.
                if (work?.backgroundPath == null) return@Thread
                backgroundBitmap = BitmapFactory.decodeFile(work?.backgroundPath)
                if (backgroundBitmap == null) return@Thread
                backgroundSrcRect!!.set(0, 0, backgroundBitmap!!.width, backgroundBitmap!!.height)
            }

            // alpha runs 15, 31, … 255 over 16 frames of about 20 ms each, roughly 320 ms.
            for (i in 1..16) {
                alpha = i * 16 - 1
                if (playThread?.isInterrupted == true) {
                    releaseBitmaps()
                    return@Thread
                }
                postInvalidate()
                SystemClock.sleep(20)
            }
        }
        playThread?.start()
    }

    /**
     * Returns false when the work or its actions are missing, or when a picture-based work's
     * picture can't be loaded. Otherwise it schedules the segmenter build and playback, and
     * returns true.
     */
    fun loadRecord(recordId: Long): Boolean {
        work = WorkRepository().findWorkById(recordId)
        actions = work?.actions
        chartlets = work?.chartlets
        if (actions == null) return false

        val work = work!!
        if (work.isPictureBased) {
            val repository: BaseRepository<Picture> = PictureRepository()
            val picture = repository.load(work.picId) ?: return false
            SvgPathDrawer(context, picture.content).drawPaths(Color.BLACK, mainCanvas)
        }
        val loadingDialog = LoadingDialog(context)
        loadingDialog.show()
        // The area file is decoded off the UI thread behind a loading dialog; playback starts only
        // after that, from the UI thread.
        ThreadPools.executeNetwork({
            val bitmap = BitmapFactory.decodeFile(this.work?.areaPath)
            if (bitmap != null) {
                // The second argument is true for works that are not picture-based.
                areaHelper = SpriteSegmenter(bitmap, this.work?.isPictureBased != true)
            }
            post {
                loadingDialog.dismiss()
                startPlaying()
            }
        })
        // This is set before the posted startPlaying can run when loadRecord is called on the UI
        // thread.
        backgroundColor = if (work.isBlackBackground) Color.BLACK else Color.WHITE
        return true
    }

    /**
     * Draw order, bottom to top: background colour, base layer, fading background image, line
     * layer, then the watermark for users without VIP.
     */
    override fun onDraw(canvas: Canvas?) {
        if (baseBitmap == null) return
        canvas?.drawColor(backgroundColor)
        // Stretches the square layers to the full view, whatever its aspect ratio.
        dstRect!!.set(0, 0, width, height)
        canvas?.drawBitmap(baseBitmap!!, srcRect, dstRect!!, null)
        // The background image appears only once the fade has started and the image is loaded.
        if (alpha != 0 && backgroundBitmap != null) {
            val paint = Paint()
            paint.alpha = alpha
            canvas?.drawBitmap(backgroundBitmap!!, backgroundSrcRect!!, dstRect!!, paint)
        }
        drawnBitmap?.also {
            canvas?.drawBitmap(it, srcRect, dstRect!!, null)
        }
        // Places the watermark's top-left corner so it ends wmPadding pixels from the right and
        // bottom edges.
        val wX = width - watermaker.width - wmPadding.toFloat()
        val wY = height - watermaker.height - wmPadding.toFloat()
        if (!BillingManager.isVipEnabled()) {
            canvas?.drawBitmap(watermaker, wX, wY, null)
        }
    }
}
