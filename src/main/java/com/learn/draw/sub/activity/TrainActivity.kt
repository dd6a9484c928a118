/*
 * Runs a timed drawing exercise. The screen loads a training by the incoming "id", shows a prompt
 * naming it, and lets the user draw on a TrainingCanvas with a chosen line width and color.
 * Callbacks from the canvas, timer and color list (first touch, stroke end, time up, color chosen)
 * and the click handler switch replay, done, next, undo and redo on and off. Pressing done plays a
 * Lottie animation and saves the drawing on a pool thread. When that animation ends, a random
 * pending training slides in, or the screen closes if none remain. Skipping marks the current
 * training as skipped, saves it and broadcasts its id before moving on.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.config.SerializationUtil
import com.learn.draw.sub.dialog.TrainingAllDoneDialog2
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.listener.ColorSelectedListener
import com.learn.draw.sub.listener.TimeUpListener
import com.learn.draw.sub.listener.StrokeListener
import com.learn.draw.sub.painting.TrainingCanvas
import com.learn.draw.sub.repository.TrainingRepository
import com.learn.draw.sub.view.recycler.TrainingColorRecyclerView
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.TimerView
import com.learn.draw.sub.AppSettings
import com.my.fast.scan.R
import image.cache.BitmapLoader
import app.prefs.PrefUtil

import java.io.File
import java.util.Random

/**
 * Implements the canvas, timer, color and click listener interfaces so onCreate can register this
 * activity as the single listener on each view.
 */
class TrainActivity : TransmitActivity(), View.OnClickListener, StrokeListener, TimeUpListener, ColorSelectedListener {
    private var canvas: TrainingCanvas? = null
    private var timerView: TimerView? = null
    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var finishTimesView: TextView? = null
    private var undoButton: View? = null
    private var redoButton: View? = null
    private var lottieView: LottieAnimationView? = null

    /**
     * The training being drawn. It is replaced only when the slide animation in showRandomTraining
     * ends, and the prompt, save and skip paths force-unwrap it.
     */
    private var currentTraining: Training? = null

    private var doneButton: View? = null
    private var doneText: View? = null
    private var replayButton: View? = null
    private var replayText: View? = null
    private var nextButton: View? = null
    private var nextText: View? = null
    private var line1Button: View? = null
    private var line2Button: View? = null
    private var line3Button: View? = null
    private var colorRecycler: TrainingColorRecyclerView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdkInt = Build.VERSION.SDK_INT
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices keep the
        // default status bar.
        if (sdkInt >= Build.VERSION_CODES.M) {
            // 浅色状态栏
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = uiOptions
        }
        setContentView(R.layout.activity_train)
        replayButton = findViewById<View>(R.id.replay)
        replayText = findViewById<View>(R.id.replay_text)
        doneButton = findViewById<View>(R.id.done)
        doneText = findViewById<View>(R.id.done_text)
        nextButton = findViewById<View>(R.id.next)
        nextText = findViewById<View>(R.id.next_text)
        canvas = findViewById<TrainingCanvas>(R.id.canvas)
        timerView = findViewById<TimerView>(R.id.timer_view)
        imageView = findViewById<ImageView>(R.id.img)
        undoButton = findViewById<View>(R.id.undo)
        redoButton = findViewById<View>(R.id.redo)
        titleView = findViewById<TextView>(R.id.title)
        finishTimesView = findViewById<TextView>(R.id.finish_times)
        colorRecycler = findViewById<TrainingColorRecyclerView>(R.id.color_recycler)
        line1Button = findViewById<View>(R.id.line_1)
        line2Button = findViewById<View>(R.id.line_2)
        line3Button = findViewById<View>(R.id.line_3)
        findViewById<View>(R.id.back).setOnClickListener(this)
        replayButton?.setOnClickListener(this)
        doneButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        line1Button?.setOnClickListener(this)
        line2Button?.setOnClickListener(this)
        line3Button?.setOnClickListener(this)
        undoButton?.setOnClickListener(this)
        redoButton?.setOnClickListener(this)
        colorRecycler?.listener = this
        canvas?.listener = this
        timerView?.listener = this
        // Timer, replay, done, undo and redo stay disabled until onFirstTouch or onStrokeEnd turns them
        // on.
        timerView?.isEnabled = false
        replayButton?.isEnabled = false
        replayText?.isEnabled = false
        doneButton?.isEnabled = false
        doneText?.isEnabled = false
        undoButton?.isEnabled = false
        redoButton?.isEnabled = false

        //跳转过来的数据，默认值1
        val id = getIncomingLong("id") ?: 1L
        val android = TrainingRepository()
        // This pending id list is used only for its size, to decide below whether next starts
        // enabled.
        val ts = android.listPendingTrainingIds()

        // 初始化当前数据模型
        val repoInit = TrainingRepository()
        currentTraining = repoInit.findTrainingById(id)

        // 初始化完成次数
        val repo = TrainingRepository()
        val completed = repo.countInProgressTraining()
        // The counter is filled from countInProgressTraining and refreshed the same way after each
        // save.
        finishTimesView?.text = completed.toString()

        // 首次上屏与教我按钮一致的提示文案
        PrefUtil.getBoolean(this, "first_training", true)
        // showPromptText returns without touching the title if AppSettings.stringMap or
        // currentTraining is null, because the force-unwraps throw and the catch returns.
        showPromptText(true)
        // With fewer than two pending ids, for example one, next and its label start disabled.
        if (ts.size < 2) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
        }
        // Simulating a tap on the line_2 button selects the middle width, sets canvas.line to 2
        // and marks only that button as selected.
        onClick(line2Button)

        // 初始化 Lottie 动画视图并注册监听器
        setupLottieListener()
    }

    private fun setupLottieListener() {
        lottieView = findViewById<LottieAnimationView>(R.id.lottie_view)
        if (lottieView != null) {
            // The start of the done animation locks the action buttons and shows the praise title.
            // Its end hides the Lottie view, enables next and loads another training.
            // showRandomTraining may disable next again when zero or one ids are pending.
            lottieView!!.addAnimatorListener(object : EmptyAnimatorListener() {
                override fun onAnimationStart(animation: Animator) {
                    // 动画开始，禁用操作按钮
                    replayButton?.isEnabled = false
                    replayText?.isEnabled = false
                    doneButton?.isEnabled = false
                    doneText?.isEnabled = false
                    nextButton?.isEnabled = false
                    nextText?.isEnabled = false
                    // imageView stays selected through the animation and the slide, and
                    // onAnimationEnd of the slide clears it.
                    imageView?.isSelected = true
                    // 显示鼓励文字
                    showGreatText()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // 动画结束，隐藏 Lottie 视图并启用下一题按钮
                    lottieView?.visibility = View.INVISIBLE
                    nextButton?.isEnabled = true
                    nextText?.isEnabled = true
                    // 切换到随机练习（包含进入动画和数据加载）
                    showRandomTraining()
                }
            })
        }
    }

    private fun showRandomTraining() {
        val repository = TrainingRepository()
        // 查询待完成的练习
        val ids = repository.listPendingTrainingIds()
        // 如果没有待完成的练习，禁用下一题按钮并返回（首次显示全部完成对话框）
        if (ids.size == 0) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
            // 显示所有完成对话框
            val showAllDone = PrefUtil.getBoolean(
                this, "show_all_done", true
            )
            if (showAllDone) {
                TrainingAllDoneDialog2(this)
                    .withDismissListener {
                        onBackPressed()
                    }
                    .show()
                PrefUtil.putBoolean(this, "show_all_done", false)
            } else {
                onBackPressed()
            }
            return
        } else if (ids.size == 1) {
            nextButton?.isEnabled = false
            nextText?.isEnabled = false
        }
        // 随机一个
        val r: Int = Random().nextInt(ids.size)
        // 查询数据
        val repo = TrainingRepository()
        // The new training is loaded now but assigned to currentTraining only when the animation
        // ends, so the prompt and any save during the slide still use the previous one.
        val t = repo.findTrainingById(ids[r])

        // 滑走上一个
        val tempCanvas = findViewById<ViewGroup>(R.id.temp_canvas)
        // This requires temp_canvas to have at least three children, whose enabled state is turned
        // off while it is used as the sliding placeholder.
        tempCanvas.getChildAt(0).isEnabled = false
        tempCanvas.getChildAt(1).isEnabled = false
        tempCanvas.getChildAt(2).isEnabled = false
        val canvasParent: View? = findViewById(R.id.canvas_parent)
        val windowWidth = resources.displayMetrics.widthPixels.toFloat()
        // The value runs from windowWidth to 0. The real canvas is offset by value - windowWidth
        // and the placeholder by value. With a width of 1080, at 540 the canvas sits at -540 and
        // the placeholder at 540. At 0 the canvas is fully off-screen left and the placeholder
        // covers the screen.
        val animator = ValueAnimator.ofFloat(windowWidth, 0f)
        animator.addUpdateListener { animation ->
            val translationX = animation.animatedValue as Float
            if (canvasParent != null) {
                canvasParent.translationX = translationX - windowWidth
            }
            tempCanvas.translationX = translationX
        }
        animator.addListener(object : EmptyAnimatorListener() {
            override fun onAnimationStart(animation: Animator) {
                // 动画开始
                tempCanvas.visibility = View.VISIBLE
                tempCanvas.translationX = windowWidth
            }

            // The cleared real canvas is moved back to 0 and the placeholder hidden, so the real
            // canvas takes its place showing the new training with a fresh timer, prompt, width
            // and color.
            override fun onAnimationEnd(animation: Animator) {
                // 动画结束
                canvas?.clear()
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                imageView?.isSelected = false
                canvasParent?.translationX = 0f
                tempCanvas.visibility = View.INVISIBLE
                currentTraining = t
                showPromptText(true)
                timerView?.reset()
                timerView?.visibility = View.VISIBLE
                timerView?.translationX = 0f
                // The color list is reset before the canvas color is forced back to black, so the
                // list selection and the canvas start again together.
                colorRecycler?.reset()
                onClick(line2Button)
                canvas?.color = Color.BLACK
            }
        })
        // 600 ms with a decelerate factor of 2, so most of the slide happens early.
        animator.setDuration(600)
        animator.interpolator = DecelerateInterpolator(2f)
        animator.start()
    }

    /**
     * 异步保存训练作品到数据库和文件
     */
    private fun saveTrainingAsync() {
        // The training, drawing and strokes are taken on the calling thread, because the slide
        // that follows "done" replaces the training and clears the canvas.
        val training = currentTraining
        // copy(config, false) makes an immutable copy, and toList copies only the outer list of
        // actions.
        val origin = canvas!!.getCanvasBitmap().let { it.copy(it.config, false) }
        val pointData = canvas!!.pointData.toList()
        val canvasWidth = canvas!!.width
        // The block runs on a pool thread but reads the activity's resources, filesDir and views,
        // so the UI update at the end is posted back.
        ThreadPools.executeNetwork {
            //创作的图片

            //图片缩略图
            val interval = resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
            val column = if (ScreenSizeChecker.isLargeScreen(this)) 4 else 3
            // Thumbnail side for a grid of column cells with 2 * column + 2 gaps. With a width of
            // 1080, a gap of 18 and 3 columns, that is (1080 - 144) / 3 = 312 px.
            val dimen = (resources.displayMetrics.widthPixels - interval * (2 * column + 2)) / column
            // Both bitmaps are scaled to squares, so a non-square canvas is stretched.
            val thumb = Bitmap.createScaledBitmap(origin, dimen, dimen, true)
            val width: Int = resources.getDimensionPixelSize(R.dimen.dimen_316dp)
            val imageSource = Bitmap.createScaledBitmap(origin, width, width, true)
            val saveDir = File(filesDir, "training")

            //目标文件不存在，先创建目录
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // File names depend only on training.key, so saving the same training again overwrites
            // both files.
            val dstImgFile = File(saveDir, "training_" + training!!.key + ".png")
            val dstThumbFile = File(saveDir, "thum_" + training!!.key + ".png")
            //保存图片原图和缩略图
            BitmapSaver.saveBitmap(imageSource, dstImgFile)
            BitmapSaver.saveBitmap(thumb, dstThumbFile)
            // The failed flag is cleared before encoding and set again only if encoding throws.
            // Image paths and completion are kept either way.
            training?.setFailed(false)
            training?.setImagePath(dstImgFile.absolutePath)
            training?.setThumbPath(dstThumbFile.absolutePath)

            //完成训练
            training?.complete()

            //转码 points
            var size = 0
            // 计算总大小：每个 Action 3 个 int + 每个 ActionItem 3 个 int
            for (actionData in pointData) {
                size += 3 + actionData.size * 3
            }
            try {
                // 构建 int 数组
                val intArray = IntArray(size)
                var intIndex = 0

                // 计算坐标缩放比例（原始 x/y 受控制，范围是 0-画布宽度，将其归一化为 0-1000）
                val scale = 1000f / canvasWidth
                // 写入所有 Action 数据
                for (actionData in pointData) {
                    // 写入 Action 基本信息：3 个 int
                    intArray[intIndex++] = actionData.state
                    // Alpha is forced to 0, so only the RGB channels of the stroke color are
                    // stored.
                    intArray[intIndex++] = Color.argb(0, Color.red(actionData.color), Color.green(actionData.color), Color.blue(actionData.color))
                    intArray[intIndex++] = actionData.width
                    // 写入所有 ActionItem 数据：每个 ActionItem 3 个 int
                    for (actionItemData in actionData) {
                        intArray[intIndex++] = (actionItemData.x * scale).toInt()
                        intArray[intIndex++] = (actionItemData.y * scale).toInt()
                        // The point time is truncated to Int, and scaled coordinates are truncated
                        // toward zero.
                        intArray[intIndex++] = actionItemData.time.toInt()
                    }
                }
                // 直接将 int 数组转换为 byte 数组
                val bytes = SerializationUtil.intsToBytes(intArray)

                training?.setPoints(bytes)
            } catch (e: Exception) {
                training?.setFailed(true)
            }
            training?.let {
                // The bitmap cached under the thumbnail path is dropped, because the file at that
                // path was just rewritten.
                it.thumbPath?.let {
                    BitmapLoader.removeBitmap(it)
                }
            }
            //保存
            TrainingRepository().updateTraining(training!!)

            // 传回训练 id
            addSendLongExtra("tid", training?.id ?: 1L)

            // 开启上传时发送上传广播
            if (AppSettings.isUploadEnabled) {
                val intent = Intent()
                intent.setAction("com.training.ai.upload_action")
                intent.putExtra("tid", training?.id)
                this.sendBroadcast(intent)
            }

            //完成次数
            finishTimesView?.post {
                val finishTimes = TrainingRepository().countInProgressTraining()
                finishTimesView?.setText(finishTimes.toString())
            }
        }
    }

    /**
     * The first touch on the canvas starts the timer and enables replay and done. Undo waits for
     * onStrokeEnd.
     */
    override fun onFirstTouch() {
        timerView?.isEnabled = true
        timerView?.start()
        replayButton?.isEnabled = true
        replayText?.isEnabled = true
        doneButton?.isEnabled = true
        doneText?.isEnabled = true
    }

    private fun showGreatText() {
        val fullString = getString(R.string.training_great)
        val relativeSize = RelativeSizeSpan(1.375f)
        val spannable = SpannableString(fullString)
        // The whole praise string is enlarged to 1.375 times the normal size.
        spannable.setSpan(relativeSize, 0, fullString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        titleView?.text = spannable
    }

    /**
     * teachMe chooses the teach-me string pair, otherwise the time-up pair. The training name,
     * padded with spaces, is colored and enlarged 1.125 times over the range from part1.length to
     * part1.length + name.length. With a part1 of length 5 and a name of " Cat ", that range is 5
     * to 10.
     */
    private fun showPromptText(teachMe: Boolean) {
        val part1 = getString(if (teachMe) R.string.training_teach_me_1 else R.string.training_time_up_1)
        val part2 = getString(if (teachMe) R.string.training_teach_me_2 else R.string.training_time_up_2)
        var name = ""
        try {
            val map = AppSettings.stringMap!!
            // A key missing from the map does not throw; it yields the text "null" between the
            // spaces.
            name = " " + map[currentTraining!!.key] + " "
        } catch (e: Exception) {
            return
        }
        val fullString = part1 + name + part2
        val spannable = SpannableString(fullString)
        val color = ForegroundColorSpan(Color.argb(0xFF, 0x33, 0x91, 0xFF))
        spannable.setSpan(color, part1.length, part1.length + name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val relativeSize = RelativeSizeSpan(1.125f)
        spannable.setSpan(relativeSize, part1.length, part1.length + name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        titleView?.text = spannable
    }

    /**
     * Each finished stroke enables undo and disables redo, since new drawing replaces whatever
     * could be redone.
     */
    override fun onStrokeEnd() {
        undoButton?.isEnabled = true
        redoButton?.isEnabled = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Replay and next share the reset of the canvas, undo, redo, timer, done and replay.
            // Next leaves its own button state to showRandomTraining.
            R.id.replay, R.id.next -> {
                canvas?.clear()
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                timerView?.reset()
                doneButton?.isEnabled = false
                doneText?.isEnabled = false
                replayButton?.isEnabled = false
                replayText?.isEnabled = false
                if (v?.id == R.id.next) {
                    // Skipping saves the skipped flag and broadcasts the id before the slide
                    // replaces currentTraining.
                    currentTraining?.setSkipped(true)
                    val repository = TrainingRepository()
                    repository.updateTraining(currentTraining!!)
                    val intent = Intent()
                    intent.setAction("com.training.ai.skip_action")
                    intent.putExtra("tid", currentTraining?.id)
                    this.sendBroadcast(intent)
                    showRandomTraining()
                    timerView?.visibility = View.INVISIBLE
                } else {
                    // Only when the timer is not visible does replay slide it back in with
                    // slide(true) and restore the teach-me prompt.
                    if (timerView?.visibility != View.VISIBLE) {
                        timerView?.slide(true)
                        showPromptText(true)
                    }
                }
            }

            R.id.done -> {
                // The animation's start and end listeners set up in setupLottieListener drive what
                // follows, including loading the next training.
                lottieView?.visibility = View.VISIBLE
                lottieView?.playAnimation()
                canvas?.finishStroke()
                timerView?.slide(false)
                doneButton?.isEnabled = false
                doneText?.isEnabled = false
                replayButton?.isEnabled = false
                replayText?.isEnabled = false
                nextButton?.isEnabled = false
                nextText?.isEnabled = false
                undoButton?.isEnabled = false
                redoButton?.isEnabled = false
                // Saving starts after finishStroke, so the snapshot is taken once the stroke in
                // progress has been ended.
                saveTrainingAsync()
            }

            R.id.back -> onBackPressed()
            R.id.line_1 -> {
                line1Button?.isSelected = true
                line2Button?.isSelected = false
                line3Button?.isSelected = false
                canvas?.line = 1
            }

            R.id.line_2 -> {
                line1Button?.isSelected = false
                line2Button?.isSelected = true
                line3Button?.isSelected = false
                canvas?.line = 2
            }

            R.id.line_3 -> {
                line1Button?.isSelected = false
                line2Button?.isSelected = false
                line3Button?.isSelected = true
                canvas?.line = 3
            }

            R.id.undo -> {
                // The return code of canvas.redo() drives the buttons. 1 disables undo; 2 disables
                // undo and enables redo; 3 enables redo; any other value, including null, changes
                // nothing.
                val result = canvas?.redo()
                if (result == 1) {
                    undoButton?.isEnabled = false
                } else if (result == 2) {
                    undoButton?.isEnabled = false
                    redoButton?.isEnabled = true
                } else if (result == 3) {
                    redoButton?.isEnabled = true
                }
            }

            R.id.redo -> {
                // The same mapping as above with the roles swapped, using the return code of
                // canvas.undo().
                val undo = canvas?.undo()
                if (undo == 1) {
                    redoButton?.isEnabled = false
                } else if (undo == 2) {
                    redoButton?.isEnabled = false
                    undoButton?.isEnabled = true
                } else if (undo == 3) {
                    undoButton?.isEnabled = true
                }
            }
        }
    }

    override fun onTimeUp() {
        // When time is up, the prompt switches to the time-up text, drawing is ended and undo and
        // redo are disabled. Replay and done keep their state.
        showPromptText(false)
        canvas?.finishStroke()
        redoButton?.isEnabled = false
        undoButton?.isEnabled = false
    }

    override fun onColorSelected(color: Int) {
        // The chosen color applies to strokes drawn from now on. Each new training sets it back to
        // black.
        canvas?.color = color
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is stopped after super.onDestroy.
        timerView?.stop()
    }
}
