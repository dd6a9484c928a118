/*
 * Runs one timed drawing exercise. The user copies an SVG picture onto a TrainAiCanvas with a
 * palette taken from that picture. When the user finishes, the result is saved, scored and
 * replaced by another pending item. loadTrainAi renders the SVG into a recording Canvas that keeps
 * stroked paths for the drawing canvas and fill colors for the palette. The first touch starts the
 * timer and enables done and replay. Done hands the bitmap to persistTrainAi on a worker thread,
 * which writes files and the item, then returns to the main thread to animate a value and call
 * loadRandomTrainAi.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import app.prefs.PrefUtil
import com.airbnb.lottie.LottieAnimationView
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.util.MainHandler
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.config.BitmapDecoder
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.config.SerializationUtil
import com.learn.draw.sub.config.SimilarityCalc
import com.learn.draw.sub.data.ColoredPath
import com.learn.draw.sub.data.Point
import com.learn.draw.sub.dialog.TrainingAllDoneDialog
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.listener.ColorSelectedListener
import com.learn.draw.sub.listener.TimeUpListener
import com.learn.draw.sub.listener.StrokeListener
import com.learn.draw.sub.painting.TrainAiCanvas
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.view.recycler.TrainAiColorRecyclerView
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.TimerView
import com.my.fast.scan.R
import image.cache.BitmapLoader
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Random
import kotlin.math.min

@Suppress("SameParameterValue")
class TrainAiActivity : TransmitActivity(), View.OnClickListener, StrokeListener, TimeUpListener, ColorSelectedListener {

    /**
     * The item being drawn. persistTrainAi receives the instance captured when done is pressed, so
     * a later reload does not change what gets saved.
     */
    private var trainAi: TrainAi? = null
    private var titleView: TextView? = null
    private var finishTimesView: TextView? = null
    private var canvas: TrainAiCanvas? = null
    private var colorRecycler: TrainAiColorRecyclerView? = null

    private var doneView: View? = null
    private var doneTextView: View? = null
    private var replayView: View? = null
    private var replayTextView: View? = null
    private var undoView: View? = null
    private var redoView: View? = null

    private var line1View: View? = null
    private var line2View: View? = null
    private var line3View: View? = null
    private var previewView: ImageView? = null
    private var lottieView: LottieAnimationView? = null
    private var timerView: TimerView? = null

    /**
     * Palette built by loadTrainAi, with the background color moved to the last slot. If it is
     * empty, persistTrainAi skips scoring.
     */
    private var colorIds: IntArray = intArrayOf()
    /**
     * Color of the first filled rectangle seen while rendering. It is not reset between loads, so
     * an SVG without such a rectangle keeps the previous value.
     */
    private var fillColor = Color.WHITE

    /**
     * Extends the path to each point in turn, sleeping point.time milliseconds after each one. It
     * blocks its thread for the sum of those times, so it must not run on the main thread.
     */
    private fun playPathAnimation(points: ArrayList<Point>, path: Path) {
        for (point in points) {
            path.lineTo(point.x, point.y)
            SystemClock.sleep(point.time.toLong())
        }
    }

    private fun loadRandomTrainAi() {
        // The score view is hidden here so the next item starts clean. animateScore makes it
        // visible again.
        findViewById<View>(R.id.score).visibility = View.INVISIBLE
        val indexes = TrainAiRepository().listHighNumberPendingTrainAiIds()
        // Pending items from the high-number list are preferred. The low-number list is queried
        // only when the first list is empty.
        val allIndexes: List<Long> = indexes.ifEmpty { TrainAiRepository().listLowNumberPendingTrainAiIds() }
        if (allIndexes.isEmpty()) {
            // The all-done dialog appears once, because the flag is cleared right after it is
            // shown. Later visits with nothing left go straight back.
            if (PrefUtil.getBoolean(this, "show_all_ai_done", true)) {
                TrainingAllDoneDialog(this).withDismissListener { onBackPressed() }.show()
                PrefUtil.putBoolean(this, "show_all_ai_done", false)
            } else {
                onBackPressed()
            }
            return
        }

        // Picks a uniformly random id from the chosen list and stores the loaded item in the
        // trainAi field.
        val trainAi = TrainAiRepository().findTrainAiById(allIndexes[Random().nextInt(allIndexes.size)]).also { trainAi = it }
        loadTrainAi(trainAi!!)
        canvas?.clear()
        undoView?.isEnabled = false
        redoView?.isEnabled = false
        setHintText(true)
        timerView?.reset()
        timerView?.visibility = View.VISIBLE
        // Undoes any offset left by timerView.slide(false) after the previous done.
        timerView?.translationX = 0f
        // Reuses the click handler to select line width 2 for each new item.
        onClick(line2View)
    }

    private fun saveTrainAi() {
        // Returns without saving if there is no canvas bitmap or no current item. The values are
        // read here on the main thread before the work is handed off.
        val bitmap = canvas?.getCanvasBitmap() ?: return
        val colorBitmap = previewBitmap
        val trainAi = trainAi ?: return
        val color = canvas?.bgColor ?: Color.WHITE
        // File writes, repository updates and scoring run off the main thread. UI work inside
        // persistTrainAi is posted back to the main thread.
        ThreadPools.executeNetwork { persistTrainAi(bitmap, trainAi, colorBitmap, color) }
    }

    private fun persistTrainAi(
        bitmap: Bitmap,
        trainAi: TrainAi,
        colorBitmap: Bitmap?,
        bgColor: Int,
    ) {
        // Thumbnail width fits the given number of columns with gaps. For example, with a 1080 px
        // width, an 18 px gap and 2 columns: (1080 - 6*18) / 2 = 486, and the height is 486 * 13 /
        // 18 = 351. All outputs keep the 18:13 aspect ratio.
        val gap = resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
        val column = if (ScreenSizeChecker.isLargeScreen(this)) 3 else 2
        val wThum = (resources.displayMetrics.widthPixels - (2 + column * 2) * gap) / column
        val hThum = wThum * 13 / 18
        val thumb = Bitmap.createScaledBitmap(bitmap, wThum, hThum, true)

        val w = resources.getDimensionPixelSize(R.dimen.dimen_316dp)
        val image = Bitmap.createScaledBitmap(bitmap, w, w * 13 / 18, true)

        // A small 90x65 copy made without filtering. It is saved as the upload image and is also
        // the drawing side of the similarity comparison.
        val upload = Bitmap.createScaledBitmap(bitmap, 90, 65, false)

        val dir = File(filesDir, "trainAi").apply { if (!exists()) mkdirs() }
        // File names use trainAi.num, so redrawing the same item overwrites its earlier images.
        val file = File(dir, "train_ai_${trainAi.num}.png")
        val thumbFile = File(dir, "thum_${trainAi.num}.png")
        val uploadFile = File(dir, "upload_${trainAi.num}.png")
        BitmapSaver.save(image, file)
        BitmapSaver.save(thumb, thumbFile)
        BitmapSaver.save(upload, uploadFile)

        trainAi.hasError = false
        trainAi.imagePath = file.absolutePath
        trainAi.thumbnailPath = thumbFile.absolutePath
        trainAi.uploadPath = uploadFile.absolutePath
        trainAi.finishTime = System.currentTimeMillis()
        // Paths and the finish time are set before the stroke data, so a packing failure still
        // leaves them saved, with hasError set to true.
        trainAi.markFinished()

        // Each stroke is stored as a 0 marker, packed line width and color, then its points
        val points = canvas!!.pointData
        // Each stroke takes its own ints plus 2 header slots. For example, strokes holding 10 and
        // 6 ints need 12 + 8 = 20.
        val pathDataSize = points.sumOf { it.size + 2 }
        try {
            val pathData = IntArray(pathDataSize)
            var pos = 0
            points.forEach { action ->
                pathData[pos++] = 0
                // Alpha is dropped and the line width fills the top byte. For example, color
                // 0xFF336699 with width 2 packs to 0x02336699. Widths above 255 lose their high
                // bits.
                pathData[pos++] = action.color and 0x00FFFFFF or (action.lineWidth shl 24)
                action.forEach { pathData[pos++] = it }
            }
            trainAi.strokeData = SerializationUtil.intsToBytes(pathData)
        } catch (e: Exception) {
            // Any exception while packing only flags the item. strokeData keeps whatever value it
            // had before.
            trainAi.hasError = true
        }

        if (colorBitmap != null && colorIds.isNotEmpty()) {
            // The preview is redrawn over the background color at the upload image's size, without
            // filtering, so both images passed to similarity have the same dimensions.
            val colorImage = Bitmap.createBitmap(upload.width, upload.height, Bitmap.Config.ARGB_8888)
            Canvas(colorImage).apply {
                drawColor(bgColor)
                drawBitmap(
                    colorBitmap,
                    Rect(0, 0, colorBitmap.width, colorBitmap.height),
                    Rect(0, 0, colorImage.width, colorImage.height),
                    Paint().apply { isFilterBitmap = false },
                )
            }
            trainAi.score = SimilarityCalc.similarity(colorIds, bgColor, colorImage, upload)
            // animateScore receives the elapsed time in whole seconds, and runs on the main thread
            // because it touches views.
            MainHandler.runOnMain { animateScore(trainAi.elapsedTime / 1000) }
        } else {
            trainAi.score = 0
            // Without a preview or palette, the score is 0 and the next item loads directly with
            // no animation.
            MainHandler.runOnMain { loadRandomTrainAi() }
        }

        trainAi.imagePath?.let { BitmapLoader.removeBitmap(it) }
        addSendLongExtra("tid", trainAi.id)
        TrainAiRepository().updateTrainAi(trainAi)
        // The broadcast carries only the item id and is sent only when uploading is enabled in
        // AppSettings.
        if (AppSettings.isUploadEnabled) {
            Intent().apply {
                action = "com.train.ai.upload_action"
                putExtra("tid", trainAi.id)
            }.run {
                sendBroadcast(this)
            }
        }

        // Posted to the view so the count is refreshed on the main thread after the repository
        // update above.
        finishTimesView?.post { updateFinishTimes() }
    }

    private fun updateFinishTimes() {
        val count = TrainAiRepository().countInProgressTrainAi()
        finishTimesView?.text = count.toString()
    }

    private fun showScoreText(c: Int) {
        // Thresholds are exclusive. For example, 91 gets the first message, 90 and 71 get the
        // second, and 70 gets the third.
        val text = when {
            c > 90 -> getString(R.string.perfect_draw_amazing, c)
            c > 70 -> getString(R.string.perfect_draw_keep, c)
            else -> getString(R.string.perfect_draw_can_do, c)
        }
        val sizeSpan = RelativeSizeSpan(1.375f)
        val spannableString = SpannableString(text)
        // The span covers the whole formatted string, enlarging all of it by 1.375x.
        spannableString.setSpan(sizeSpan, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        titleView?.text = spannableString
    }

    private fun setHintText(isStart: Boolean) {
        titleView?.setText(if (isStart) R.string.train_ai_copy else R.string.train_ai_time_up)
    }

    private fun animateScore(c: Int) {
        val scoreView: TextView = findViewById(R.id.score)
        // Fade-in (200 ms) and count-up (1000 ms) run at the same time. The view is made visible
        // at alpha 0 when the fade starts.
        val showAnimator = ValueAnimator.ofFloat(0f, 1f)
        showAnimator.addUpdateListener { animation: ValueAnimator ->
            val alpha = animation.animatedValue as Float
            scoreView.alpha = alpha
        }
        showAnimator.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationStart(animation: Animator) {
                scoreView.visibility = View.VISIBLE
                scoreView.alpha = 0f
            }
        })
        showAnimator.duration = 200
        showAnimator.start()

        val scoreAnimator = ValueAnimator.ofInt(0, c)
        scoreAnimator.addUpdateListener { animation: ValueAnimator ->
            val text = (animation.animatedValue as Int).toString()
            scoreView.text = text
        }
        scoreAnimator.interpolator = DecelerateInterpolator(2f)
        scoreAnimator.duration = 1000
        scoreAnimator.start()
        // The listener is added just after start(). It still receives the end event, because the
        // animation advances over later frames.
        scoreAnimator.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                showScoreText(c)
                // Values above 70 hand over to the Lottie animation, whose end listener loads the
                // next item. Other values load the next item after a 2-second pause.
                if (c > 70) {
                    lottieView?.visibility = View.VISIBLE
                    lottieView?.playAnimation()
                } else {
                    MainHandler.postOnMainDelayed({ loadRandomTrainAi() }, 2000L)
                }
            }
        })
    }

    /**
     * Must run before any score of 71 or more is shown; otherwise lottieView is still null and no
     * next item is loaded after that path. onCreate calls it last.
     */
    private fun setupLottie() {
        lottieView = findViewById(R.id.lottie_view)
        lottieView?.let { lottieAnimationView ->
            lottieAnimationView.addAnimatorListener(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    lottieAnimationView.visibility = View.INVISIBLE
                    loadRandomTrainAi()
                }

                override fun onAnimationStart(animation: Animator) {
                    // Done and replay stay disabled while the celebration plays. The next item
                    // re-enables them on its first touch.
                    replayView?.isEnabled = false
                    replayTextView?.isEnabled = false
                    doneView?.isEnabled = false
                    doneTextView?.isEnabled = false
                }
            })
        }
    }

    private var previewBitmap: Bitmap? = null
    fun loadTrainAi(trainAi: TrainAi) {
        // The time limit is looked up by item number, defaulting to 35 when the map has no entry.
        timerView?.setTotalTime(AppSettings.trainAiTimeLimits[trainAi.num] ?: 35)

        val svg = SVG.getFromString(trainAi.src)
        val density = resources.displayMetrics.density
        // Drawing area is the screen width minus 40 dp, at 18:13. For example, 1080 - 120 = 960
        // wide gives 960 * 13 / 18 = 693 high.
        val w = resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.dimen_40dp)
        val h = w * 13 / 18

        val lineColors = HashSet<Int>(4)
        val pathDatas = HashSet<ColoredPath>(2)
        // Records stroked paths and fill colors instead of drawing them; the first filled rect gives the background color
        val canvas = object : android.graphics.Canvas() {
            // Reports the target size so the SVG renderer lays out against w by h, even though
            // this canvas has no bitmap behind it.
            override fun getWidth(): Int = w
            override fun getHeight(): Int = h

            private var rectDrawn = false

            private val matrix = Matrix()
            override fun drawPath(path: Path, paint: Paint) {
                // Bakes the current translate and scale into the path, so stored paths are in
                // drawing-area coordinates.
                getMatrix(matrix)
                path.transform(matrix)
                if (paint.style == Paint.Style.STROKE) {
                    // Every stroked path becomes an outline for the drawing canvas, carrying its
                    // paint color.
                    pathDatas.add(ColoredPath(paint.color, 0).apply { addPath(path) })
                } else {
                    // Only the first filled rectangle sets the background. Every fill color,
                    // rectangle or not, enters the palette set, which removes duplicates.
                    if (path.isRect(RectF()) && !rectDrawn) {
                        fillColor = paint.color
                        rectDrawn = true
                    }
                    lineColors.add(paint.color)
                }
            }
        }
        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.LETTERBOX)
        // Sets the anti-alias and bitmap-filter flags on every paint drawn through this canvas,
        // and clears none.
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val svgRect = svg.documentViewBox
        // The +5 leaves a margin around the viewBox. For example, a 180x130 viewBox in 960x693
        // gives min(960/185, 693/135) ≈ 5.13, and translation centers it with about 18 px left and
        // 13 px top.
        val scale = min(w / (svgRect.width() + 5), h / (svgRect.height() + 5))
        canvas.translate((w - svgRect.width() * scale) / 2, (h - svgRect.height() * scale) / 2)
        canvas.scale(scale, scale)

        svg.renderToCanvas(canvas)
        // The drawing canvas gets the background color and outlines collected during rendering, so
        // rendering must finish first.
        this.canvas?.setTrainAiInfo(fillColor, pathDatas)

        var index = 0
        colorIds = IntArray(lineColors.size)
        lineColors.forEach { colorIds[index++] = it }
        // Move the background color to the end of the palette
        val bgIndex = colorIds.indexOf(fillColor)
        // Swaps the background with the last entry. For example, [A, BG, C] becomes [A, C, BG]. An
        // empty palette or a missing background gives -1, so last() is never called on an empty
        // array.
        if (bgIndex >= 0) {
            colorIds[bgIndex] = colorIds.last()
            colorIds[colorIds.lastIndex] = fillColor
        }

        colorRecycler?.setColors(colorIds)

        // Kept in a field because persistTrainAi later uses it as the reference image for
        // similarity.
        previewBitmap = BitmapDecoder.decode(trainAi.src, (155 * density).toInt(), (112 * density).toInt())
        previewBitmap?.let { previewView?.setImageBitmap(it) }

        val points = ArrayList<Point>()
        val path = Path()
        Thread { playPathAnimation(points, path) }.start()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Light status bar icons are only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_train_ai)
        findViewById<View>(R.id.back).setOnClickListener(this)
        replayView = findViewById(R.id.replay)
        replayTextView = findViewById(R.id.replay_text)
        doneView = findViewById(R.id.done)
        doneTextView = findViewById(R.id.done_text)

        canvas = findViewById(R.id.canvas)
        timerView = findViewById(R.id.timer_view)
        undoView = findViewById(R.id.undo)
        redoView = findViewById(R.id.redo)
        titleView = findViewById(R.id.title)
        finishTimesView = findViewById(R.id.finish_times)
        colorRecycler = findViewById(R.id.color_recycler)

        line1View = findViewById(R.id.line_1)
        line2View = findViewById(R.id.line_2)
        line3View = findViewById(R.id.line_3)
        previewView = findViewById(R.id.preview)

        replayView?.setOnClickListener(this)
        doneView?.setOnClickListener(this)
        line1View?.setOnClickListener(this)
        line2View?.setOnClickListener(this)
        line3View?.setOnClickListener(this)
        undoView?.setOnClickListener(this)
        redoView?.setOnClickListener(this)
        colorRecycler?.listener = this
        canvas?.listener = this
        timerView?.listener = this

        // All action buttons start disabled. onFirstTouch enables timer, done and replay;
        // onStrokeEnd enables undo.
        timerView?.isEnabled = false
        replayView?.isEnabled = false
        replayTextView?.isEnabled = false
        doneView?.isEnabled = false
        doneTextView?.isEnabled = false
        undoView?.isEnabled = false
        redoView?.isEnabled = false

        // Falls back to item 201 when no id was passed. A missing item ends the screen before any
        // view is filled.
        val id = getIncomingLong("id") ?: 201L
        val trainAi = TrainAiRepository().findTrainAiById(id)
            ?: return sendResultAndFinish()
        this.trainAi = trainAi
        loadTrainAi(trainAi)

        val count = TrainAiRepository().countInProgressTrainAi()
        finishTimesView?.text = count.toString()
        PrefUtil.getBoolean(this, "first_trainAi", true)
        setHintText(true)
        onClick(line2View)
        setupLottie()
    }

    override fun onFirstTouch() {
        timerView?.isEnabled = true
        timerView?.start()

        replayView?.isEnabled = true
        replayTextView?.isEnabled = true
        doneView?.isEnabled = true
        doneTextView?.isEnabled = true
    }

    override fun onStrokeEnd() {
        undoView?.isEnabled = true
        // A new stroke clears any redo history, so redo is turned off.
        redoView?.isEnabled = false
    }

    override fun onTimeUp() {
        setHintText(false)
        // Ends any stroke in progress when time runs out. Done and replay stay enabled so the
        // drawing can still be submitted or restarted.
        canvas?.finishStroke()

        undoView?.isEnabled = false
        redoView?.isEnabled = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> onBackPressed()
            // Clears the drawing and resets the timer. Replay and done stay disabled until
            // onFirstTouch enables them again.
            R.id.replay -> {
                canvas?.clear()
                undoView?.isEnabled = false
                redoView?.isEnabled = false

                timerView?.reset()
                doneView?.isEnabled = false
                doneTextView?.isEnabled = false
                replayView?.isEnabled = false
                replayTextView?.isEnabled = false

                // Slides the timer back in, reversing the slide(false) done applies.
                timerView?.slide(true)
                setHintText(true)
            }
            R.id.done -> {
                // Finishing the open stroke first makes it part of the saved bitmap and pointData.
                canvas?.finishStroke()
                saveTrainAi()

                timerView?.slide(false)
                doneView?.isEnabled = false
                doneTextView?.isEnabled = false
                replayView?.isEnabled = false
                replayTextView?.isEnabled = false
                undoView?.isEnabled = false
                redoView?.isEnabled = false
            }
            R.id.line_1 -> {
                // The three line buttons act as a single choice; each sets the matching width
                // level 1 to 3 on the canvas.
                line1View?.isSelected = true
                line2View?.isSelected = false
                line3View?.isSelected = false

                canvas?.line = 1
            }
            R.id.line_2 -> {
                line1View?.isSelected = false
                line2View?.isSelected = true
                line3View?.isSelected = false

                canvas?.line = 2
            }
            R.id.line_3 -> {
                line1View?.isSelected = false
                line2View?.isSelected = false
                line3View?.isSelected = true
                canvas?.line = 3
            }
            // The canvas returns a state code (1, 2 or 3) that decides which buttons stay enabled
            R.id.undo -> when (canvas?.redo()) {
                1 -> undoView?.isEnabled = false
                2 -> {
                    undoView?.isEnabled = false
                    redoView?.isEnabled = true
                }
                3 -> redoView?.isEnabled = true
            }
            R.id.redo -> when (canvas?.undo()) {
                1 -> redoView?.isEnabled = false
                2 -> {
                    redoView?.isEnabled = false
                    undoView?.isEnabled = true
                }
                3 -> undoView?.isEnabled = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so it cannot call onTimeUp after the screen is gone.
        timerView?.stop()
    }

    override fun onColorSelected(color: Int) {
        // The chosen palette color is passed straight through as the canvas color.
        canvas?.color = color
    }
}
