/*
 * Replays a saved drawing frame by frame into a video file on a background thread. Callers set the
 * fill map, load the work and set the listener, then call exportVideo. exportVideo starts a thread
 * that runs encode and reports the result. encode keeps three bitmaps: a fill layer, a line layer
 * and a scratch layer. After each step it composes those layers into one encoder frame. drawAction
 * draws one recorded action into the right layer and requests extra frames during long strokes.
 * cancel only sets a volatile flag, which every frame checks.
 */
package com.learn.draw.sub.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.MediaCodecList
import android.media.MediaFormat
import com.ixtafen.billing.BillingManager
import com.ixtafen.util.MainHandler
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.brush.EraserBrush
import com.learn.draw.sub.brush.GestureLineBrush
import com.learn.draw.sub.brush.GlowGestureLineBrush
import com.learn.draw.sub.brush.PathSmoothBrush
import com.learn.draw.sub.config.BrushFactory
import com.learn.draw.sub.config.ShapeFitter
import com.learn.draw.sub.config.VideoEncoder
import com.learn.draw.sub.data.Action
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.PenEnum
import com.my.fast.scan.R
import java.io.File
import java.util.Random

/**
 * Encodes the replay of a saved work into an MP4 through VideoEncoder, in the order PlayView plays
 * it: picture outline, bucket fills, gesture lines, brush strokes, stickers, then the background
 * fading in. The layers are PlayView's (fill layer, background, line layer, watermark for non-VIP
 * users). It runs on its own thread and writes "<path>.tmp", renamed to the path only once the
 * video is complete, so a cancelled or failed export leaves no file. Progress runs 0..1000, and
 * the listener is called on the main thread.
 */
class VideoExporter(private val context: Context) {

    /**
     * onComplete's Boolean result is not used here. onCancelled is called both after cancel and
     * after any failure of encode or the rename.
     */
    interface ExportListener {
        fun onComplete(): Boolean
        fun onProgress(progress: Int)
        fun onCancelled()
    }

    /**
     * Needed for bucket fills and area-limited strokes. While it is null, drawAction skips those
     * actions and the export goes on.
     */
    private var fillMap: SpriteSegmenter? = null
    private var work: Work? = null
    private var listener: ExportListener? = null
    @Volatile
    private var cancelled = false

    fun setFillMap(map: SpriteSegmenter?) {
        fillMap = map
    }

    fun loadProject(workId: Long) {
        // Must run before exportVideo. encode returns false when work is still null, which the
        // listener then gets as onCancelled.
        work = WorkRepository().findWorkById(workId)
    }

    fun setListener(listener: ExportListener) {
        this.listener = listener
    }

    /** Stops a running export. After the export has finished it does nothing. */
    fun cancel() {
        cancelled = true
    }

    fun exportVideo(outPath: String) {
        // Reset at every start, so a cancel() made before exportVideo does not stop the new run.
        cancelled = false
        Thread {
            val tmp = File("$outPath.tmp")
            val done = try {
                // The temp file is renamed only when encode returned true. Any exception thrown
                // while encoding counts as a failure.
                encode(tmp.absolutePath) && tmp.renameTo(File(outPath))
            } catch (e: Exception) {
                false
            }
            // On cancel or failure the partial temp file is removed, so only complete videos reach
            // outPath.
            if (!done) tmp.delete()
            MainHandler.runOnMain {
                if (done) listener?.onComplete() else listener?.onCancelled()
            }
        }.start()
    }

    private fun encode(path: String): Boolean {
        val work = work ?: return false
        val actions = work.actions ?: return false
        val size = ViewSize.getViewWidth()
        // Rounds the square side down to a multiple of 16, for example 1080 becomes 1072. The
        // size×size layers are scaled into that square in frame().
        val videoSize = size / 16 * 16
        val base = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val lines = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The scratch layer holds a stroke while it is masked to a region or used to cut lines
        // out.
        val scratch = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val baseCanvas = Canvas(base)
        val lineCanvas = Canvas(lines)
        val scratchCanvas = Canvas(scratch)
        val backgroundColor = if (work.isBlackBackground) Color.BLACK else Color.WHITE
        val dst = Rect(0, 0, videoSize, videoSize)
        val watermark = BitmapFactory.decodeResource(context.resources, R.drawable.ic_watermaker)
        val padding = context.resources.getDimensionPixelSize(R.dimen.dimen_6dp).toFloat()
        val vip = BillingManager.isVipEnabled()
        var background: Bitmap? = null
        val backgroundPaint = Paint()
        // DST_IN keeps destination pixels only where the drawn bitmap is opaque. DST_OUT removes
        // destination pixels where it is opaque.
        val maskPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
        val erasePaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }

        val encoder = VideoEncoder.create(path, videoSize, videoSize)
        var finished = false
        try {
            // One video frame: fill layer, background image, line layer and the watermark.
            fun frame(): Boolean {
                if (cancelled) return false
                // When the encoder hands out no canvas, the frame is skipped but the export goes
                // on. Only cancellation returns false.
                val canvas = encoder.beginFrame() ?: return true
                canvas.drawColor(backgroundColor)
                canvas.drawBitmap(base, null, dst, null)
                // background stays null until the final fade, so every earlier frame shows only
                // the fill and line layers.
                background?.let { canvas.drawBitmap(it, null, dst, backgroundPaint) }
                canvas.drawBitmap(lines, null, dst, null)
                // Drawn unscaled at the bottom-right corner, inset by the padding on both sides.
                if (!vip) canvas.drawBitmap(watermark, videoSize - watermark.width - padding, videoSize - watermark.height - padding, null)
                encoder.endFrame(canvas)
                return true
            }

            if (work.isPictureBased) {
                val content = PictureRepository().load(work.picId)?.content
                if (content != null) SvgPathDrawer(context, content).drawPaths(Color.BLACK, lineCanvas)
                // The outline is drawn in black into the line layer and gets one frame before the
                // first action.
                if (!frame()) return false
            }
            for ((index, action) in actions.withIndex()) {
                if (!drawAction(action, backgroundColor, baseCanvas, lineCanvas, scratch, scratchCanvas, maskPaint, erasePaint, ::frame)) return false
                if (!frame()) return false
                // Actions take progress up to 900. For example, with 3 actions it reports 300, 600
                // and then 900, and 1000 is sent only after finish.
                val progress = (index + 1) * 900 / actions.size
                MainHandler.runOnMain { listener?.onProgress(progress) }
            }
            for (chartlet in work.chartlets) {
                // A sticker whose index has no resource, or whose resource fails to decode, is
                // skipped without a frame.
                val resId = ChartletDataEnum.findResId(chartlet.resIndex) ?: continue
                val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: continue
                // Same seeded scale and rotation as the replay.
                val scale = 2 * (0.4f + Random(chartlet.time).nextFloat() * 0.6f)
                lineCanvas.save()
                lineCanvas.translate(chartlet.x, chartlet.y)
                // A fresh Random with the same seed is used again, so this nextInt is the first
                // value of that sequence. The rotation is between −60 and 59 degrees.
                lineCanvas.rotate((Random(chartlet.time).nextInt(120) - 60).toFloat())
                lineCanvas.scale(scale, scale)
                lineCanvas.drawBitmap(bitmap, -bitmap.width / 2f, -bitmap.height / 2f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                lineCanvas.restore()
                if (!frame()) return false
            }
            // A null path or a file that fails to decode leaves background null. The 34 fade
            // frames are still encoded, showing only the layers.
            background = work.backgroundPath?.let { BitmapFactory.decodeFile(it) }
            for (i in 1..34) {
                // 16 frames of fade-in, then the finished picture is held for one second.
                backgroundPaint.alpha = if (i < 16) i * 16 - 1 else 255
                if (!frame()) return false
            }
            encoder.finish()
            finished = true
            MainHandler.runOnMain { listener?.onProgress(1000) }
            return true
        } finally {
            // Reached on every return false and on every exception before finish(). The encoder is
            // then released here, and never again after a successful finish().
            if (!finished) encoder.releaseEncoder()
        }
    }

    /** Draws one action as PlayView does, calling frame() every 50 points. False when stopped. */
    private fun drawAction(
        action: Action, backgroundColor: Int, baseCanvas: Canvas, lineCanvas: Canvas, scratch: Bitmap,
        scratchCanvas: Canvas, maskPaint: Paint, erasePaint: Paint, frame: () -> Boolean
    ): Boolean {
        // An action with no points draws nothing and adds no frame of its own.
        val point = action.points.firstOrNull() ?: return true
        if (action.brushName == PenEnum.Bucket.clsName) {
            // The region comes from the fill map at the first point, in the action's colour, and
            // is placed at its own offset on the fill layer. Without a fill map or a region the
            // action is skipped.
            val region = fillMap?.cropRegionAt(point.x.toInt(), point.y.toInt(), action.color) ?: return true
            baseCanvas.drawBitmap(region.bitmap, region.x, region.y, null)
            return true
        }
        val brush = BrushFactory.createBrush(context, action.brushName) ?: return true
        if (action.brushName == PenEnum.GestureLine.clsName || action.brushName == PenEnum.GlowGestureLine.clsName) {
            // The points are copied into a new list for ShapeFitter. The fitted shape is drawn
            // onto the line layer in one go, and the caller adds one frame after it.
            val result = ShapeFitter.fit(ArrayList(action.points))
            brush.setColor(action.color)
            (brush as? GestureLineBrush)?.drawGesture(result, lineCanvas)
            (brush as? GlowGestureLineBrush)?.drawGesture(result, lineCanvas)
            return true
        }
        val isEraser = brush is EraserBrush
        if (isEraser) {
            (brush as EraserBrush).setEraseColor(backgroundColor)
            brush.setItemScale(action.scale)
        }
        brush.setColor(action.color)
        // isLineBrush decides whether the stroke ends up on the line layer or the fill layer.
        val target = if (action.isLineBrush) lineCanvas else baseCanvas
        val mask = if (action.areaCtrl) {
            // The region is taken from the label under the first point. Label 0, a missing label
            // or a missing region bitmap skips the whole action.
            val label = fillMap?.getLabel(point.x.toInt(), point.y.toInt()) ?: return true
            if (label.toInt() == 0) return true
            fillMap?.getRegionBitmap(label) ?: return true
        } else null
        // The region's bounds on the layer. flush copies only this rectangle of the scratch back
        // onto the fill layer.
        val maskRect = mask?.let { Rect(it.x.toInt(), it.y.toInt(), it.x.toInt() + it.bitmap.width, it.y.toInt() + it.bitmap.height) }
        val eraseLines = isEraser && action.isLineBrush
        // Masked strokes and line erasing are drawn into scratch first. Any other stroke goes
        // straight to its target layer.
        val strokeCanvas = if (mask != null || eraseLines) scratchCanvas else target
        // Clears whatever the previous action left in scratch before this stroke starts.
        scratchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Area strokes are kept to their region; line erasing punches the stroke out of the lines.
        fun flush() {
            if (mask != null) {
                // Masks the stroke in scratch with the region bitmap, keeping only the pixels
                // inside the region.
                scratchCanvas.drawBitmap(mask.bitmap, mask.x, mask.y, maskPaint)
                baseCanvas.drawBitmap(scratch, maskRect, maskRect!!, null)
            }
            if (eraseLines) {
                // Cuts the stroke's shape out of the line layer. Scratch is then cleared, so the
                // next flush cuts only newer stroke pixels.
                lineCanvas.drawBitmap(scratch, 0f, 0f, erasePaint)
                scratchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
        }
        val smooth = brush as? PathSmoothBrush
        for ((i, p) in action.points.withIndex()) {
            if (smooth != null) {
                // Smooth brushes draw each segment straight onto the line layer. They skip
                // scratch, masking and the endStroke step below.
                smooth.drawSegment(lineCanvas, p)
            } else {
                brush.addPoint(p)
                brush.drawStroke(strokeCanvas)
            }
            // Flushes and adds a frame after every 50th point. For example, 120 points give frames
            // after points 50 and 100, and the rest appear in the frame encode adds after the
            // action.
            if (i % 50 == 49) {
                flush()
                if (!frame()) return false
            }
        }
        if (smooth == null) {
            // Ends the stroke, draws it one last time and flushes, so the last points also reach
            // their layer.
            brush.endStroke()
            brush.drawStroke(strokeCanvas)
            flush()
        }
        return true
    }

    companion object {
        /** True when the device has an AVC (H.264) encoder. */
        @JvmStatic
        fun isEncoderSupported(context: Context): Boolean {
            // Looks through the regular codec list for any encoder whose supported types include
            // video/avc, compared ignoring case.
            return MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) }
            }
        }
    }
}
