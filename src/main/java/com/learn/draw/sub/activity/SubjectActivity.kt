/*
 * Shows one subject's pictures: a collapsing header with cover, title, description and date sits
 * above a grid of that subject's pictures from PictureRepository. On first window focus, the cover
 * flies from the rectangle passed in the extras into the header while the visible grid items slide
 * up in a stagger. Back or home plays the reverse and then finishes; a quick swipe from the left
 * edge finishes with slide animations instead. Tapping a picture stores its index in position and
 * opens a dialog; that dialog's actions return through onDialogAction, and onDismiss writes the
 * picture back when needsRefresh is set. A missing cover is copied or downloaded on a worker
 * thread and applied to the views only while the activity is resumed.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.billing.BillingCallback
import com.ixtafen.billing.BillingItem
import com.ixtafen.billing.BillingManager
import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.util.HttpUtil
import com.ixtafen.util.MainHandler
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.dialog.SubMsgDialog
import com.learn.draw.sub.export.SubscriptionPlans
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.learn.draw.sub.widget.BannerDrawable
import com.learn.draw.sub.widget.CoverImageView
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.startapp.sdk.adsbase.StartAppAd
import com.my.fast.scan.R
import com.ixtafen.feedback.internal.FeedbackHelper
import image.cache.BitmapLoader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Acts as the grid's click listener, the listener for every dialog it opens, the billing callback
 * for purchases, and the dismiss listener that saves changes.
 */
class SubjectActivity : TransmitActivity(), PicListListener, DialogActionListener, BillingCallback, DialogInterface.OnDismissListener {

    // 动画中标记
    private var animating = false

    // 视图：用于过渡动画的封面
    private var animatorImage: CoverImageView? = null

    // 视图：图片列表
    private var recyclerView: PicRecyclerView? = null

    // 视图：标题栏布局
    private var toolbarLayout: CollapsingToolbarLayout? = null

    // 视图：标题下方的封面
    private var coverImage: CoverImageView? = null

    // 视图：标题下方的背景
    private var background: View? = null

    // 视图：描述
    private var description: TextView? = null

    // 视图：日期
    private var dateText: TextView? = null

    // 数据：作品集信息
    private var subject: Subject? = null

    // 数据：图片列表
    private var pics: ArrayList<Picture>? = null

    // 数据：当前处理的图片在列表中的位置
    private var position: Int = 0

    // 标记：动画过渡的边界
    private val bounds = Rect()

    // 标记：显示过渡动画，只显示一次
    private var firstFocus = true

    // 边界：左侧边缘宽度，在此范围内按下才可触发滑动返回
    private var edgeWidth = 60

    // 边界：往右滑距离多少时生效，超过该距离结束activity
    private var swipeDistance = 240

    // 记录：手指点下的横坐标
    private var downX = 0f

    // 记录：手指点下的纵坐标
    private var downY = 0f

    // 记录：在左侧边缘按下的时间，200毫秒内松开才算滑动返回
    private var lastTouchTime: Long = 0

    // 标记：是否做了修改，需要重置一下列表数据
    private var needsRefresh: Boolean = false

    // 标记：是否打开了广告激励的窗口
    private var rewardPending = false

    // 标记：是否需要奖励，完成奖励逻辑
    private var rewardGranted = false

    /**
     * These helpers take the activity as a parameter; loadCover runs on a worker thread and posts
     * view work back through MainHandler.
     */
    companion object {

        // 动画：过渡动画每一帧的变化
        private fun applyAnimationFrame(activity: SubjectActivity, l: Int, scaledWidth: Int, t: Int, scaledHeight: Int, exitWidth: Int, enterWidth: Int, exitHeight: Int, enterHeight: Int, toolbar: View?, animation: ValueAnimator) {
            // The animated value v runs between 0 and 1. At 0 the copy sits at (l, t) with scale 1
            // over the header cover; at 1 it sits at (scaledWidth, scaledHeight) with scale
            // exitWidth/enterWidth. For example, with a launch width of 400 and a cover width of
            // 300, scaleX is 1.33 at v=1 and 0.5+0.667≈1.17 at v=0.5.
            val currentValue = animation.animatedValue as Float
            activity.animatorImage?.translationX = l + (scaledWidth - l) * currentValue
            activity.animatorImage?.translationY = t + (scaledHeight - t) * currentValue
            activity.animatorImage?.scaleX = 1f - currentValue + currentValue * exitWidth / enterWidth
            activity.animatorImage?.scaleY = 1f - currentValue + currentValue * exitHeight / enterHeight
            // The grid and app bar fade as 1-v, so they are fully hidden at the launch-rectangle
            // end.
            activity.recyclerView?.alpha = 1f - currentValue
            toolbar?.alpha = 1f - currentValue
        }

        // 图片：加载封面
        private fun loadCover(path: String, local: Boolean, activity: SubjectActivity) {
            val file = File(path)
            // The file is fetched only when it is absent, so an existing copy is reused without a
            // copy or download.
            if (!file.exists()) {
                if (local) {
                    val name = activity.subject!!.path.substring(8)
                    BitmapSaver.copyCover(activity, "cover/$name", path)
                } else {
                    val name = activity.subject!!.path.substring(5)
                    if (!HttpUtil.downloadFile("https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/cover_res%2F" + name + "?alt=media", file)) {
                        return
                    }
                }
            }
            // If decoding fails, the subject path is not repointed, and the next open tries again.
            val bitmap = BitmapLoader.loadFile(path) ?: return
            // Repoints the subject at the local file and persists it, so later opens find the
            // cover on disk or in the cache.
            activity.subject!!.path = path
            val repository = SubjectRepository()
            repository.update(activity.subject!!)
            // This check runs on the worker thread. While the activity is paused, the views are
            // not touched here; onResume retries from the cache.
            if (activity.resumed) {
                MainHandler.runOnMain {
                    val bannerDrawable = activity.toolbarLayout?.contentScrim
                    // Only a BannerDrawable scrim carries a bitmap; invalidate makes the collapsed
                    // header redraw with it.
                    if (bannerDrawable != null && bannerDrawable is BannerDrawable) {
                        bannerDrawable.bitmap = bitmap
                    }
                    activity.toolbarLayout?.invalidate()
                    activity.coverImage?.setImageBitmap(bitmap)
                    activity.animatorImage?.setImageBitmap(bitmap)
                }
            }
        }
    }

    // 动画：过渡动画的更新监听
    private inner class AnimationUpdater(private val l: Int, private val scaledWidth: Int, private val t: Int, private val scaledHeight: Int, private val exitWidth: Int, private val enterWidth: Int, private val exitHeight: Int, private val enterHeight: Int, private val toolbar: View?)
        : ValueAnimator.AnimatorUpdateListener {

        /**
         * Uses the geometry captured when the animator was built, so layout changes during the run
         * do not alter the path.
         */
        override fun onAnimationUpdate(animation: ValueAnimator) {
            applyAnimationFrame(this@SubjectActivity, l, scaledWidth, t, scaledHeight, exitWidth, enterWidth, exitHeight, enterHeight, toolbar, animation)
        }
    }

    /**
     * Every billing item is accepted.
     */
    override fun isValid(sku: BillingItem): Boolean {
        return true
    }

    /**
     * Starts true and is reassigned from isGiftedEnabled only when the weekly plan (type 14) is
     * launched; onItemLoaded reads it to choose the message state.
     */
    private var proUnlocked = true

    /**
     * Sends one analytics event when the item is one of the three plans, and none for other items.
     * Message state 1 is shown only for a trial item while proUnlocked is false; every other case
     * shows state 3.
     */
    override fun onItemLoaded(sku: BillingItem) {
        if (sku == SubscriptionPlans.weeklyPlan) {
            // 上传数据到服务器
            val event = AdjustEvent("ADJUST_EVENT_TOKEN_WEEKLY")
            Adjust.trackEvent(event)
        } else if (sku == SubscriptionPlans.monthlyPlan) {
            // 上传数据到服务器
            val event = AdjustEvent("ADJUST_EVENT_TOKEN_MONTHLY")
            Adjust.trackEvent(event)
        } else if (sku == SubscriptionPlans.yearlyPlan) {
            // 上传数据到服务器
            val event = AdjustEvent("ADJUST_EVENT_TOKEN_YEARLY")
            Adjust.trackEvent(event)
        }
        if (sku.isTrial && !proUnlocked) {
            SubMsgDialog(this@SubjectActivity).setState(1).show()
        } else {
            SubMsgDialog(this@SubjectActivity).setState(3).show()
        }
    }

    /**
     * Reloads the list from the repository and shows the page-switch interstitial, matching what
     * onCreate does.
     */
    override fun onBeforeExtrasReceived() {
        refreshPics()
        Interstitial.PAGE_SWITCH.showAd(this, true)
    }

    /**
     * Replaces the list with a fresh query by subject id and redraws every row. This needs subject
     * to be loaded, which onCreate guarantees by finishing otherwise.
     */
    fun refreshPics() {
        val repository = PictureRepository()
        pics = repository.getPicturesBySubId(subject!!.id)
        recyclerView?.pics = pics!!
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A light status bar, giving dark status icons, is only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // api>=23的状态栏文字颜色可以修改
        }
        setContentView(R.layout.activity_subject)
        val repository = SubjectRepository()
        // A missing "sId" extra falls back to id 1. A null load finishes before any view setup,
        // and every later subject!! relies on this.
        subject = repository.load(getIncomingLong("sId") ?: 1L)// 获取到系列
        if (subject == null) {
            finish()
            return
        }
        initRecycler()// 初始化画面列表
        initViews()// 初始化顶部布局
        // Replaces the default pixel thresholds of 60 and 240 with dimension resources, so the
        // swipe thresholds scale with density.
        initDimens()
        val width = getIncomingInt("width") ?: 0
        val height = getIncomingInt("height") ?: 0
        val top = getIncomingInt("top") ?: 0
        val left = getIncomingInt("left") ?: 0
        // Missing extras become 0. For example, left 40, top 500 and width and height 300 give
        // Rect(40, 500, 340, 800), the rectangle the cover flies from.
        bounds.set(left, top, width + left, height + top)
        Interstitial.PAGE_SWITCH.showAd(this, true)
    }

    private fun initDimens() {
        edgeWidth = resources.getDimensionPixelSize(R.dimen.dimen_20dp)
        swipeDistance = resources.getDimensionPixelSize(R.dimen.dimen_80dp)
    }

    private fun initRecycler() {
        recyclerView = findViewById(R.id.recycler_view)// 画面列表显示
        val pictureRepository = PictureRepository()
        pics = pictureRepository.getPicturesBySubId(subject!!.id)// 获取该系列的画面
        // The grid here shows no shadow and no ad slots.
        recyclerView?.hasShadow = false
        recyclerView?.hasAd = false
        recyclerView?.setData(pics!!, null)// 设置列表数据
        recyclerView?.setPicListener(this, null)// 监听每个画面
    }

    private fun initViews() {
        toolbarLayout = findViewById(R.id.toolbar_layout)
        coverImage = findViewById(R.id.img)
        // Both cover views get the same three resource bitmaps and color, so the flying copy looks
        // identical to the header cover.
        val topBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
        val maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
        val colorBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_color)
        coverImage?.setResBitmap(topBitmap, maskBitmap, colorBitmap)
        coverImage?.setColor(subject!!.color)
        val columns = if (ScreenSizeChecker.isLargeScreen(this)) 3 else 2
        // For example, on a 1080 px wide screen with dimen_8dp at 24 px and 2 columns, (1080 -
        // 24*6)/2 = 468 px square.
        val width = (resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.dimen_8dp) * (columns * 2 + 2)) / columns// 按列数计算封面边长
        (coverImage?.layoutParams as FrameLayout.LayoutParams).width = width
        (coverImage?.layoutParams as FrameLayout.LayoutParams).height = width
        animatorImage = findViewById(R.id.animator_img)
        animatorImage?.setResBitmap(topBitmap, maskBitmap, colorBitmap)
        animatorImage?.setColor(subject!!.color)
        (animatorImage?.layoutParams as CoordinatorLayout.LayoutParams).width = width
        (animatorImage?.layoutParams as CoordinatorLayout.LayoutParams).height = width
        background = findViewById(R.id.background)
        description = findViewById(R.id.description)
        dateText = findViewById(R.id.date_text)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)// 标题栏
        toolbar.title = ""
        setSupportActionBar(toolbar)// 设置标题栏
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)// 显示返回键
        supportActionBar!!.setHomeButtonEnabled(true)// 显示homeAsUp图标
        val back = resources.getDrawable(R.drawable.ic_back)// 返回按钮 设置颜色为白色
        back.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(back)

        // Measuring with an unspecified spec gives the toolbar's natural height before layout has
        // run.
        toolbar.measure(0, 0)// 测量标题栏，以拿到它的绘制高度
        toolbarLayout?.measure(0, 0)// 测量标题布局，以拿到它的高度
        // For example, a 168 px toolbar makes the scrim appear once the visible header is 252 px
        // or less.
        toolbarLayout?.setScrimVisibleHeightTrigger(toolbar.measuredHeight * 3 / 2)// 设置显示折叠后内容遮罩的触发高度
        val color = subject!!.color// 获取显示的留空颜色
        // Entry 0 of the subject's string array is used as the title and entry 1 as the
        // description; both are null when the array is missing.
        val title = AppSettings.stringArrayById?.get(subject!!.key)?.get(0)
        val scrim = BannerDrawable(color, title, toolbar.measuredHeight)
        var bitmap: Bitmap? = BitmapLoader.getCachedBitmap(subject?.path)
        if (bitmap == null) {
            if (!subject!!.path.startsWith("gs://") && !subject!!.path.startsWith("local://")) {
                bitmap = BitmapFactory.decodeFile(subject?.path)
            }
        }
        if (bitmap != null) {
            scrim.bitmap = bitmap
        }
        toolbarLayout?.setContentScrim(scrim)
        val titleTextView = findViewById<TextView>(R.id.title)
        titleTextView.text = AppSettings.stringArrayById?.get(subject!!.key)?.get(0)
        val descriptionTextView = findViewById<TextView>(R.id.description)// 描述
        descriptionTextView.text = AppSettings.stringArrayById?.get(subject!!.key)?.get(1)
        // A dayOffset of 0 uses a fixed timestamp. Otherwise, days are converted to milliseconds,
        // half a day is added, and the raw zone offset is subtracted, so formatting in the local
        // zone lands on that day.
        val date = if (subject!!.dayOffset == 0) Date(1537416000000L - TimeZone.getDefault().rawOffset)
        else Date(86400000L * subject!!.dayOffset + 43200000L - TimeZone.getDefault().rawOffset)// dayOffset为0时使用默认日期
        // The formatter uses the default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd")
        val dateTextView = findViewById<TextView>(R.id.date_text)
        dateTextView.text = dateFormat.format(date)
        background?.setBackgroundColor(subject!!.backgroundColor)
        if (bitmap != null) {
            coverImage?.setImageBitmap(bitmap)
            animatorImage?.setImageBitmap(bitmap)
        } else {
            loadCoverAsync()
        }
    }

    /**
     *  过渡到当前页的动画,如果 enter为true 表示过渡到此页
     */
    private fun animateTransition(enter: Boolean) {
        // If there is no cover, the method returns before animating is set, so input stays
        // enabled.
        val currentCoverImage = coverImage ?: return// 设置起始标记点
        animating = true
        val left = currentCoverImage.left + (currentCoverImage.parent as View).left + (currentCoverImage.parent.parent as View).left + (currentCoverImage.parent.parent.parent as View).left + (currentCoverImage.parent.parent.parent.parent as View).left - (animatorImage?.left ?: 0)
        val top = currentCoverImage.top + (currentCoverImage.parent as View).top + (currentCoverImage.parent.parent as View).top + (currentCoverImage.parent.parent.parent as View).top + (currentCoverImage.parent.parent.parent.parent as View).top - (animatorImage?.top ?: 0)
        val width = currentCoverImage.measuredWidth
        val height = currentCoverImage.measuredHeight
        val bw = bounds.right - bounds.left// 矩形
        val bh = bounds.bottom - bounds.top
        // (cw, ch) is the top-left of a cover-sized box centered in the launch rectangle; for
        // example, bounds left 40, width 400 and a cover width of 300 give cw = 40 + 50 = 90.
        val ch = bounds.top + (bh - height) / 2
        val cw = bounds.left + (bw - width) / 2

        // 初始化动画
        val toolbar = findViewById<View>(R.id.appbar)
        // Entering runs 1→0, from the launch rectangle into the header; leaving runs 0→1.
        val animator = ValueAnimator.ofFloat(if (enter) 1f else 0f, if (enter) 0f else 1f)
        // Launch width and height are passed as the exit size and the cover size as the enter
        // size, so the scale is 1 over the header.
        animator.addUpdateListener(AnimationUpdater(left, cw, top, ch, bw, width, bh, height, toolbar))
        animator.addListener(object : EmptyAnimatorListener() {

            override fun onAnimationStart(animation: Animator) {
                // Shows the flying copy and hides the header cover's container, so only one cover
                // is visible during the run.
                animatorImage?.visibility = View.VISIBLE
                (coverImage?.parent as? View)?.visibility = View.INVISIBLE

               // On entry, each visible child is pushed down by the grid height, so it stays
               // off-screen until its staggered slide begins.
               if (enter) { // 图片从下方飞入
                   var lastVisibleItem = 0
                   recyclerView?.let {
                       val layoutManager = it.layoutManager as? GridLayoutManager
                       lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: 0
                   }
                   for (i in 0..lastVisibleItem) {
                       var v: View? = null
                       recyclerView?.let {
                           v = it.layoutManager?.getChildAt(i)
                       }
                       v?.let {
                           var height: Int =  Int.MAX_VALUE
                           recyclerView?.let { height = it.height }
                           it.translationY = height.toFloat()
                       }
                   }

                   // 广播通知过渡动画开始
                   val intent = Intent()
                   // Announces that the transition started; the exit path and the edge swipe send
                   // visible=true instead.
                   intent.action = "com.draw_ai.translate_animator_action"
                   intent.putExtra("visible", false)
                   sendBroadcast(intent)
               }
            }

            override fun onAnimationEnd(animation: Animator) {
                // Entry swaps the views back and re-enables input. Exit leaves animating true, so
                // touches and back stay blocked until finish.
                if (enter) {
                    animatorImage?.visibility = View.INVISIBLE
                    (this@SubjectActivity.coverImage?.parent as? View)?.visibility = View.VISIBLE
                    animating = false
                } else {
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)
                    // Finishes 50 ms after the broadcast, with no activity animation, because the
                    // cover has already flown back.
                    MainHandler.postOnMainDelayed( {
                        setOutAnimations(0, 0)
                        finish()
                    }, 50)
                }
            }
        })
        // Entry takes 550 ms and decelerates; exit takes a linear 350 ms.
        animator.interpolator = if (enter) DecelerateInterpolator(2f) else LinearInterpolator()
        animator.duration = if (enter) 550 else 350
        // 动画
        if (enter) {
            // Item i starts after i*40+200 ms and runs for 500 ms; for example, item 0 starts at
            // 200 ms and item 5 at 400 ms. The cover animator has no delay.
            val animatorSet = AnimatorSet()
            var lastVisibleItem = 0
            recyclerView?.let {
                val layoutManager = it.layoutManager as? GridLayoutManager
                lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: 0
            }
            val totalHeight = recyclerView?.height?.toFloat() ?: 0.0f
            for (i in 0..lastVisibleItem) {
                var v: View? = null
                recyclerView?.let {
                    v = it.layoutManager?.getChildAt(i)
                }
                v?.let {
                    val animator = ObjectAnimator.ofFloat(it, "translationY", totalHeight, 0.0f)
                    animator.interpolator = DecelerateInterpolator(2f)// 渐进插值器 速度递减
                    animator.duration = 500
                    animatorSet.play(animator).after((i * 40 + 200).toLong())
                }
            }
            animatorSet.play(animator)
            animatorSet.start()
        } else {
            animator.start()
        }
    }

    // 图片：在本地缺失封面时的异步读写
    private fun loadCoverAsync() {
        val currentSubject = subject ?: return
        val local = currentSubject.path.startsWith("local://")
        val coverPath = filesDir.absolutePath + File.separator + "cover" + File.separator + subject!!.path.substring(if (local) 8 else 5)
        val priority = if (local) Priority.RUN_NOW else Priority.FIREBASE_TASK
        val runnable = Runnable { loadCover(coverPath, local, this) }
        if (local) {
            ThreadPools.runNormal(runnable, priority)
        } else {
            ThreadPools.runNetwork(runnable, priority)// 运行在子线程中
        }
    }

    override fun onPause() {
        super.onPause()
        // Shows an ad on every pause. Clearing resumed makes a running loadCover skip the view
        // updates.
        StartAppAd.showAd(this)// 将广告显示在屏幕中
        resumed = false
    }

    /**
     * Written on the main thread and read by loadCover on a worker thread.
     */
    private var resumed = false

    /**
     * If the scrim still has no bitmap, this tries the cache under the subject's current path,
     * which loadCover may have repointed to the local file.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        val scrim = toolbarLayout?.contentScrim
        if (scrim != null && scrim is BannerDrawable) {
            if (scrim.bitmap == null) {
                val bitmap = BitmapLoader.getCachedBitmap(subject!!.path)
                if (bitmap != null) {
                    scrim.bitmap = bitmap
                    toolbarLayout?.invalidate()
                    coverImage?.setImageBitmap(bitmap)
                    animatorImage?.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // The entry animation plays only on the first focus gain; later focus changes do
            // nothing.
            if (firstFocus) {
                animateTransition(true)
            }
            firstFocus = false
        }
    }

    override fun onBackPressed() {
        // Back is ignored during a transition. Otherwise the exit animation finishes the activity
        // itself, so super is not called here.
        if (!animating) {
            animateTransition(false)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Returning false swallows every touch during a transition, including grid taps.
        if (animating) {
            return false
        }
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {  // 按下
            // Only a press inside the left edge strip is recorded as a possible swipe start.
            if (event.x < edgeWidth) {  // 在左侧边缘按下时记录时间和坐标
                lastTouchTime = System.currentTimeMillis()
                downX = event.x
                downY = event.y
            }
        } else if (event != null && event.action == MotionEvent.ACTION_UP) {  // 松开
            val time = System.currentTimeMillis()
            // Example: with swipeDistance 240, a press at (10, 500) released at (300, 560) within
            // 150 ms gives dx 290 > 240 and dy 60 < 290, so the activity goes back.
            if (time - lastTouchTime < 200) {
                if (event.x - downX > swipeDistance && event.y - downY < event.x - downX) {
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)

                    // The swipe skips the cover animation and leaves with slide animations through
                    // the base back handling.
                    setOutAnimations(R.anim.activity_left_in_quick, R.anim.activity_right_out_quick)// 回退动画
                    super.onBackPressed()
                }
            }
        }
        // The event is still dispatched normally, so views receive it even when a swipe started.
        return super.dispatchTouchEvent(event)
    }

    // 回调
    override fun onItemClick(newWidth: Int) {
        // The newWidth parameter is used as the list index. It is stored in position so that
        // onDialogAction and onDismiss act on the same picture.
        pics?.get(newWidth)?.let {
            position = newWidth
            val workRepository = WorkRepository()
            val recentWork = workRepository.findWorkByPicId(it.id)
            // Existing work opens ContinuePicDialog with that work's preview. Otherwise the
            // picture opens NewPicDialog when it is reward-unlocked, purchased or VIP, and
            // AdUnlockDialog after markLockedShown when it is not.
            if (recentWork == null) {
                if (it.preView == null) {
                    if (it.isRewardUnlocked || it.isPurchased || BillingManager.isVipEnabled()) {
                        // Each open clears needsRefresh, so onDismiss writes back only changes
                        // made during this dialog.
                        needsRefresh = false
                        NewPicDialog(this).setImageModel(it).setCollectSelected(it.isCollected).withDismissListener(this).setListener(this).show()
                    } else {
                        it.markLockedShown()
                        needsRefresh = false
                        AdUnlockDialog(this).loadPicture(it).setCollected(it.isCollected).withDismissListener(this).setListener(this).show()
                    }
                } else {
                    if (it.isRewardUnlocked || it.isPurchased || BillingManager.isVipEnabled()) {
                        needsRefresh = false
                        NewPicDialog(this).setImagePath(it.preView).setCollectSelected(it.isCollected).withDismissListener(this).setListener(this).show()
                    } else {
                        it.markLockedShown()
                        needsRefresh = false
                        AdUnlockDialog(this).loadPath(it.preView).setCollected(it.isCollected).withDismissListener(this).setListener(this).show()
                    }
                }
            } else {
                needsRefresh = false
                ContinuePicDialog(this).hideDelete().setCollectSelected(it.isCollected).setShareVisible(recentWork.isShareable).setImagePath(recentWork.preview).withDismissListener(this@SubjectActivity).setListener(this).show()
            }

        }
    }

    /**
     * Every action targets pics[position], always returns true, and ignores unknown types.
     */
    override fun onDialogAction(type: Int): Boolean {
        pics?.get(position)?.let {
            when (type) {
                1, 7, 11 -> {// 收藏
                    it.isCollected = !it.isCollected
                    // Flipping rather than setting means that collecting and then uncollecting
                    // leaves needsRefresh false, so onDismiss skips the write.
                    needsRefresh = !needsRefresh
                    recyclerView?.notifyPicChanged(position)
                }
                2, 3, 4 -> {// 开始绘画，传递图片和模式
                    // Type 2 maps to mode 2, 3 to mode 0 and 4 to mode 1.
                    val mode = if (type == 2) 2 else if (type == 3) 0 else 1
                    addSendLongExtra("pid", it.id)
                    addSendIntExtra("mode", mode)
                    addSendFlag(8, true)
                    launchActivity(DrawActivity::class.java)
                }
                5 -> {// 激励广告解锁
                    // Unlocking requires the callback to report success while rewardGranted is
                    // still true, which is set only after showAd returns true. rewardGranted is
                    // reset after every callback.
                    val shown = RewardVideo.UNLOCK_PIC.showAd { success ->
                        rewardPending = false
                        if (rewardGranted && success) {
                            // 上传数据到服务器
                            val event = AdjustEvent("ADJUST_EVENT_TOKEN_UNLOCK_PIC")
                            Adjust.trackEvent(event)
                            // Re-reads the picture at position on the main thread, persists the
                            // unlock, redraws its row and reopens the dialog, which now takes the
                            // unlocked branch.
                            MainHandler.runOnMain {
                                val pic = pics?.get(position)
                                pic?.unlock()
                                val repository = PictureRepository()
                                repository.updateRecord(pic)
                                recyclerView?.notifyPicChanged(position)
                                onItemClick(position)// 解锁后重新打开图片窗口
                            }
                        }
                        rewardGranted = false
                    }
                    if (shown) {
                        rewardPending = true
                        rewardGranted = true
                        // Clears the pending flag after 5 seconds even if no callback has arrived.
                        MainHandler.postOnMainDelayed({    // 5秒后清除等待标记
                            rewardPending = false
                        }, 5000)
                    }
                }
                9 -> {// 分享
                    // Sharing opens only when a saved work exists for the picture.
                    val work = WorkRepository().findWorkByPicId(it.id)
                    work?.let {
                        addSendLongExtra("wid", it.id)
                        setInAnimations(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
                        launchActivity(ShareActivity::class.java)
                    }
                }
                10 -> {// 使用svg预览图打开图片窗口
                    // Example: the name "cat" gives filesDir/svg/svg_cat.png. The lock check
                    // matches onItemClick.
                    val path = filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + it.name + ".png"
                    needsRefresh = false
                    if (!it.isRewardUnlocked && !it.isPurchased && !BillingManager.isVipEnabled()) {
                        it.markLockedShown()
                        needsRefresh = false
                        AdUnlockDialog(this).loadPath(path).setCollected(it.isCollected).withDismissListener(this).setListener(this).show()
                    } else {
                        needsRefresh = false
                        NewPicDialog(this).setImagePath(path).setCollectSelected(it.isCollected).withDismissListener(this).setListener(this).show()
                    }
                }
                12 -> {
                    // Reopens drawing from the existing work id, not the picture id.
                    val work = WorkRepository().findWorkByPicId(it.id)
                    work?.let {
                        addSendLongExtra("wid", it.id)
                        addSendFlag(8, true)
                        launchActivity(DrawActivity::class.java)
                    }
                }
                6 -> {// 订阅
                    SubDialog(this).setListener(this).show()
                }
                14 -> {
                    // Captures the gifted state before the weekly purchase, so onItemLoaded can
                    // choose the trial message.
                    proUnlocked = BillingManager.isGiftedEnabled()
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.weeklyPlan, null, this)
                }
                15 -> {
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.monthlyPlan, null, this)
                }
                16 -> {
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.yearlyPlan, null, this)
                }
                17 -> { // 取消会员
                    BillingManager.getInstance()?.openSubscriptionManager(this)
                }
                18 -> {
                    // Passes the installed version name to the feedback screen.
                    FeedbackHelper.showFeedback(this, packageManager.getPackageInfo(packageName, 0).versionName, "YOUR_FEEDBACK_APP_KEY")
                }
                else -> {
                }
            }
        }
        return true
    }

    override fun onListScrolled(opacity: Int) {

    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Persists the picture, redraws its row, then reloads the whole list from the repository.
        if (needsRefresh) {
            needsRefresh = false
            pics?.get(position)?.let {
                val repository = PictureRepository()
                repository.update(it)
                recyclerView?.notifyPicChanged(position)
                refreshPics()
            }
        }
    }

    override fun onError(errorCode: Int) {
        // Shows a message chosen by the billing error code.
        SubMsgDialog(this).setDescription(errorCode).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow takes the same animated exit as back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
