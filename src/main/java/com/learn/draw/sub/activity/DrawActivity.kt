/*
 * Runs the drawing screen for one picture. It can start a new work or reopen a saved one, and
 * switches between a line pen row and a coloring pen row. onCreate loads the Picture and optional
 * Work from incoming extras, applies the theme, builds the pen row from a themed array and wires
 * PaintingView callbacks to this activity. Pen clicks go through onClick to selectPen, which
 * animates the list under the pens between colors, stickers or nothing. Edits clear `saved`;
 * saveWork then writes the record and bitmaps on a pool thread and posts exit or share back
 * through `handler`. The `processing` flag blocks further clicks while a save, ad or purchase flow
 * is running.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import image.cache.BitmapLoader
import com.ixtafen.feedback.internal.FeedbackHelper
import app.prefs.PrefUtil
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.billing.BillingCallback
import com.ixtafen.billing.BillingItem
import com.ixtafen.billing.BillingManager
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.lib.core.CoreSdk
import com.ixtafen.util.DebugLog
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.ad.BannerAd
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.adapter.ChartletAdapter
import com.learn.draw.sub.adapter.ColorAdapter
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.config.StatusBarUtil
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.ColorRepository
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.decoration.SpacingDecoration
import com.learn.draw.sub.dialog.ClearStickerDialog
import com.learn.draw.sub.dialog.ColorPickerDialog
import com.learn.draw.sub.dialog.LoadingDialog
import com.learn.draw.sub.dialog.StickerAdUnlockDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.dialog.SubMsgDialog
import com.learn.draw.sub.dialog.TutorialDialog
import com.learn.draw.sub.export.SubscriptionPlans
import com.learn.draw.sub.listener.StickerLockListener
import com.learn.draw.sub.listener.CanvasTouchListener
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.listener.PaintingListener
import com.learn.draw.sub.listener.PaletteListener
import com.learn.draw.sub.painting.PaintingView
import com.learn.draw.sub.painting.ScaleChildFrameLayout
import com.learn.draw.sub.view.TintImageView
import com.learn.draw.sub.widget.ChartletEnum
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.learn.draw.sub.widget.PenEnum
import com.learn.draw.sub.widget.PenView
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent
import java.io.File

/**
 * The activity is the single listener for its views, dialogs, painting view, billing and its own
 * Handler, so each callback below can reach the shared fields directly.
 */
class DrawActivity : TransmitActivity(), View.OnClickListener, PaletteListener, PaintingListener, DialogActionListener,
    CanvasTouchListener, StickerLockListener, BillingCallback, Handler.Callback {
    private var colorAdapter: ColorAdapter? = null
    private var chartletAdapter: ChartletAdapter? = null
    /**
     * The pen chosen last in onClick; palette, picker and rainbow selections are mirrored onto it
     * so its icon matches the brush color.
     */
    private var selectedPen: PenView? = null
    /**
     * Created on the main looper in onCreate with this activity as callback, so it is still null
     * during the first pen selection there. The save worker thread returns to the UI only through
     * posts on it.
     */
    private var handler: Handler? = null
    /**
     * False after any committed stroke or sticker change and true again at the end of
     * saveWorkInBackground; back and done use it to decide between leaving at once and saving
     * first.
     */
    private var saved = true
    /**
     * Palette position remembered across switchPenMode. It holds the line layout's position while
     * lineIndex holds the coloring layout's, matching onCreate and the restore in switchPenMode;
     * -1 is passed to ColorAdapter.select with its first argument true.
     */
    private var coloringIndex = 0
    private var lineIndex = 0
    private var progressDialog: LoadingDialog? = null
    private var tutorialDialog: TutorialDialog? = null
    private var tipPopup: PopupWindow? = null
    private var colorTipPopup: PopupWindow? = null
    private var areaTipPopup: PopupWindow? = null
    /**
     * Sticker position waiting for a rewarded-video unlock, set in onVideoStickerLocked and read
     * when the reward callback runs.
     */
    private var chartletIndex = 0
    /**
     * True only between a played reward ad and its callback; the unlock is applied only when it is
     * still true and the callback reports success.
     */
    private var rewardPending = false
    /**
     * Captures BillingManager.isGiftedEnabled() when the weekly purchase starts. onItemLoaded
     * shows message state 1 only for a trial item while this is false.
     */
    private var premiumChecked = true
    /**
     * resumeTime is the wall clock at the last onResume. accumulatedTime grows by each foreground
     * stretch in onPause, and checkRateDialog adds the running stretch on top.
     */
    private var resumeTime: Long = 0
    private var accumulatedTime: Long = 0
    /**
     * Busy guard: onClick returns at once while it is true. It is cleared by onResume, by the
     * reward ad callback, or 5 s after a reward ad starts.
     */
    private var processing = false
    /**
     * Whether the Lottie hint may still appear; handleMessage and the touch callbacks act only
     * while it is true.
     */
    private var tipShowing = false
    /**
     * Lets onDestroy hide only a banner that onCreate actually showed.
     */
    private var bannerShown = false
    /**
     * Set to colorMode right after the interstitial starts in onCreate; the ad callback reads it
     * to decide whether SVG playback should follow the ad.
     */
    private var interstitialPending = false

    private var paintingView: PaintingView? = null
    private var picture: Picture? = null
    private var colorRecycler: RecyclerView? = null
    private var work: Work? = null
    /**
     * 1 gives the dark theme and dark work style. For a new work, 2 starts in the coloring layout
     * with the light style; other values start in the line layout.
     */
    private var mode = 0
    private var penContainer: LinearLayout? = null
    private var redoButton: View? = null
    private var undoButton: View? = null
    private var doneButton: View? = null
    private var skipModeButton: View? = null
    private var areaCtrlButton: View? = null
    private var skipButton: View? = null
    private var nextButton: View? = null
    private var bottomShadow: View? = null
    /**
     * Palette colors of the current layout. The color picker edits entries in it, and the
     * write-back in onColorPicked and onDialogAction copies changed entries into ColorRepository
     * by index.
     */
    private var colorsArray: IntArray? = null
    /**
     * One flag per ChartletEnum value, index-aligned with values(); it is handed to
     * ChartletAdapter, and every later write is followed by notifyDataSetChanged.
     */
    private var chartletUnlocked = BooleanArray(ChartletEnum.values().size)

    /**
     * Shows a short text popup centered under the top toolbar that says whether area control is
     * now on or off. Any tip still showing is closed first, so repeated taps never stack popups.
     */
    private fun showAreaTip(s: Boolean) {
        if (this.areaTipPopup != null && this.areaTipPopup!!.isShowing()) {
            this.areaTipPopup?.dismiss()
        }
        val view: TextView = TextView(this)
        view.setText(if (s) R.string.draw_area_ctrl_open else R.string.draw_area_ctrl_close)
        // 17 is Gravity.CENTER.
        view.setGravity(17)
        val padding: Int = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
        view.setPadding(padding, 0, padding, 0)
        view.setBackgroundResource(R.drawable.pop_tip_bg)
        // Measuring with unspecified specs gives the text's natural width, which the x offset
        // below needs before the popup is laid out.
        view.measure(0, 0)
        // Vertical padding is zero, so the popup height comes only from this value: twice the 18dp
        // padding.
        val height: Int = padding * 2
        val layoutParams: FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(-2, height)
        view.setLayoutParams(layoutParams)
        this.areaTipPopup = PopupWindow(view, -2, height)
        this.areaTipPopup!!.setOutsideTouchable(false)
        this.areaTipPopup?.setBackgroundDrawable(null)
        // The status bar height is added only on API 23 and above; below that the offset is 0.
        val statusBarHeight: Int =
            if (Build.VERSION.SDK_INT >= 23) StatusBarUtil.getStatusBarHeight(this) else 0
        val anchor: View = findViewById<View>(R.id.top_tool)!!
        // Centers the popup horizontally; for example, a 1080 px screen and a 400 px tip give x =
        // 340.
        val x: Int = (resources.getDisplayMetrics().widthPixels - view.getMeasuredWidth()) / 2
        // Window y is the toolbar's top inside its parent, plus the parent's top, plus 60dp, plus
        // the status bar, which places the tip just below the toolbar.
        val y: Int =
            anchor.getTop() + (anchor.getParent() as View).getTop() + resources.getDimensionPixelSize(
                R.dimen.dimen_60dp
            ) + statusBarHeight
        // 51 is Gravity.TOP | Gravity.LEFT, so x and y are offsets from the window's top-left
        // corner.
        this.areaTipPopup?.showAtLocation(anchor, 51, x, y)
        // The delayed dismiss reads areaTipPopup when it runs, so it closes whichever area tip is
        // current at that moment.
        this.handler?.postDelayed(Runnable { this.dismissAreaTip() }, 2000L)
    }

    /**
     * Dismisses the area tip only when one exists and is still on screen.
     */
    private fun dismissAreaTip() {
        if (this.areaTipPopup != null && this.areaTipPopup!!.isShowing()) {
            this.areaTipPopup?.dismiss()
        }
    }

    /**
     * Same guard as dismissAreaTip, for the palette tip posted by onShowPaletteTip.
     */
    private fun dismissColorTip() {
        if (this.colorTipPopup != null && this.colorTipPopup!!.isShowing()) {
            this.colorTipPopup?.dismiss()
        }
    }

    /**
     * Animates the list under the pens to a new adapter. With an old and a new adapter it slides
     * the list out, swaps the adapter off screen and slides the list back in. With no old adapter
     * it slides the new list in. With no new adapter it slides the list out and
     * AdapterResetListener hides it.
     */
    private fun swapAdapterAnimated(newAdapter: RecyclerView.Adapter<*>?) {
        // Slides the color list (and the bottom shadow, if shown) down by the offset
        val listener = object : ValueAnimator.AnimatorUpdateListener {
            private var offset: Int = 0

            fun setOffset(value: Int) {
                offset = value
            }

            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Values run from 0 to 1 to push the list down by `offset` (off screen), and from
                // 1 to 0 to bring it back.
                val fraction: Float = animation.getAnimatedValue() as Float
                colorRecycler?.setTranslationY(offset * fraction)
                // The bottom shadow moves with the list only while it is visible; a hidden shadow
                // keeps its translation.
                if (bottomShadow != null && bottomShadow!!.getVisibility() == View.VISIBLE) {
                    bottomShadow?.setTranslationY(fraction * offset)
                }
            }
        }
        val oldAdapter: RecyclerView.Adapter<*>? = this.colorRecycler?.getAdapter()
        if (oldAdapter != null && newAdapter != null) {
            val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1f)
            // Leaving for the colors moves only the list. Leaving for stickers also moves the
            // shadow height, because the shadow is hidden after the swap; for example, a 120 px
            // list and a 16 px shadow give 136.
            if (newAdapter == this.colorAdapter) {
                listener.setOffset(this.colorRecycler?.getHeight() ?: 0)
            } else {
                listener.setOffset((this.colorRecycler?.getHeight() ?: 0) + (this.bottomShadow?.getHeight() ?: 0))
            }
            valueAnimator.addUpdateListener(listener)
            valueAnimator.setDuration(150L)
            valueAnimator.start()
            valueAnimator.addListener(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animator: Animator) {
                    // The second phase starts only after the first ends, so the adapter is swapped
                    // while the list is fully off screen.
                    val animator1: ValueAnimator = ValueAnimator.ofFloat(1f, 0.0f)
                    colorRecycler?.setAdapter(newAdapter)
                    // Measuring right after setAdapter gives the new content height before a
                    // layout pass; it becomes the slide-in distance.
                    colorRecycler?.measure(0, 0)
                    // At most one decoration is kept at index 0. It is removed before a
                    // SpacingDecoration may be added, so repeated swaps do not stack spacing.
                    if ((colorRecycler?.getItemDecorationCount() ?: 0) > 0) {
                        colorRecycler?.removeItemDecorationAt(0)
                    }
                    if (newAdapter == colorAdapter) {
                        bottomShadow?.setVisibility(View.VISIBLE)
                        // The color list slides back from its measured height plus 8dp, and the
                        // shadow is shown again for it.
                        listener.setOffset((colorRecycler?.getMeasuredHeight() ?: 0) + getResources().getDimensionPixelSize(
                            R.dimen.dimen_8dp
                        ))
                    } else {
                        colorRecycler?.addItemDecoration(SpacingDecoration(this@DrawActivity))
                        bottomShadow?.setVisibility(View.GONE)
                        listener.setOffset(colorRecycler?.getMeasuredHeight() ?: 0)
                    }
                    animator1.addUpdateListener(listener)
                    animator1.setDuration(200L)
                    animator1.start()
                }
            })
        } else {
            val valueAnimator: ValueAnimator
            // No adapter yet: the list was hidden, so it is filled, made visible and measured
            // before sliding in from below.
            if (this.colorRecycler?.getAdapter() == null) {
                this.colorRecycler?.setAdapter(newAdapter)
                this.colorRecycler?.setVisibility(View.VISIBLE)
                this.colorRecycler?.measure(0, 0)
                if (newAdapter == this.chartletAdapter) {
                    // The negative 8dp fallback applies only when colorRecycler is null; otherwise
                    // the offset is the measured sticker list height.
                    listener.setOffset(
                        this.colorRecycler?.getMeasuredHeight()
                            ?: -getResources().getDimensionPixelSize(R.dimen.dimen_8dp)
                    )
                    if ((this.colorRecycler?.getItemDecorationCount() ?: 0) > 0) {
                        this.colorRecycler?.removeItemDecorationAt(0)
                    }
                    this.colorRecycler?.addItemDecoration(SpacingDecoration(this))
                    this.bottomShadow?.setVisibility(View.GONE)
                } else {
                    listener.setOffset(this.colorRecycler?.getMeasuredHeight() ?: 0)
                }
                // Starting at 1 places the list fully below before the first frame, then it moves
                // up to its resting position.
                valueAnimator = ValueAnimator.ofFloat(1f, 0.0f)
            } else {
                // The old adapter stays while the list slides out by its current height;
                // AdapterResetListener hides it at the end.
                listener.setOffset(this.colorRecycler?.getHeight() ?: 0)
                getResources().getDimensionPixelSize(R.dimen.dimen_8dp)
                valueAnimator = ValueAnimator.ofFloat(0.0f, 1f)
            }
            valueAnimator.addUpdateListener(listener)
            // The end listener acts only when newAdapter is null; for a first-time slide-in it
            // does nothing.
            valueAnimator.addListener(AdapterResetListener(newAdapter, this))
            valueAnimator.setDuration(200L)
            valueAnimator.start()
        }
    }

    /**
     * AppSettings.rateDialogStage works as a stage counter, persisted under ShowRateDialogCount. Stage 0
     * measures seconds of use. From stage 1 on, allTime holds an allDay baseline, and later
     * stages open at baseline + 2, 3, 7, 14, 30 and 60. When called from saveWorkInBackground,
     * this runs on the save worker thread.
     */
    private fun checkRateDialog() {
        if (AppSettings.rateDialogStage >= 1) {
            // Gaps are checked from the largest down, so one call sets at most one stage, and a
            // late call jumps straight to the highest stage that is due. Lower stages never fire
            // afterwards, because each needs rateDialogStage below its own number. Example: baseline 100
            // and allDay 108 fall in the +7 branch and move rateDialogStage from below 4 up to 4.
            if (AppSettings.allDay > AppSettings.allTime + 60) {
                // rateStars must lie in 0..3 here. The +14, +3 and +2 stages need rateStars 0 instead.
                if (AppSettings.rateDialogStage < 7 && AppSettings.saveCount > 10 && (AppSettings.rateStars == 0 || (AppSettings.rateStars > 0 && AppSettings.rateStars <= 3))) {
                    // Every stage that fires adds the same send flag and stores the new stage
                    // under ShowRateDialogCount, so the stage survives restarts.
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 7
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            } else if (AppSettings.allDay > AppSettings.allTime + 30) {
                if (AppSettings.rateDialogStage < 6 && AppSettings.saveCount > 10 && (AppSettings.rateStars == 0 || (AppSettings.rateStars > 0 && AppSettings.rateStars <= 3))) {
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 6
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            } else if (AppSettings.allDay > AppSettings.allTime + 14) {
                if (AppSettings.rateDialogStage < 5 && AppSettings.rateStars == 0 && AppSettings.saveCount > 10) {
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 5
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            } else if (AppSettings.allDay > AppSettings.allTime + 7) {
                if (AppSettings.rateDialogStage < 4 && AppSettings.saveCount > 10 && (AppSettings.rateStars == 0 || (AppSettings.rateStars > 0 && AppSettings.rateStars <= 3))) {
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 4
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            } else if (AppSettings.allDay > AppSettings.allTime + 3) {
                if (AppSettings.rateDialogStage < 3 && AppSettings.rateStars == 0 && AppSettings.saveCount > 10) {
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 3
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            } else if (AppSettings.allDay > AppSettings.allTime + 2) {
                if (AppSettings.rateDialogStage < 2 && AppSettings.rateStars == 0 && AppSettings.saveCount > 10) {
                    this.addSendFlag(16384, true)
                    AppSettings.rateDialogStage = 2
                    PrefUtil.putInt(
                        this,
                        "ShowRateDialogCount",
                        AppSettings.rateDialogStage
                    )
                }
            }
        } else {
            // Total seconds of use: the running stretch plus accumulatedTime in ms, divided by
            // 1000, plus the stored total. For example, 100000 ms since resume, 50000 ms
            // accumulated and 100 stored give 250.
            val allTime: Int =
                ((System.currentTimeMillis() - this.resumeTime + this.accumulatedTime) / 1000 + AppSettings.allTime).toInt()
            // With at least 3 saves and 250 s or more of use, stage 0 advances to 1. Otherwise the
            // new total is stored and checked again on the next counted save.
            if (AppSettings.saveCount >= 3 && allTime >= 240) {
                this.addSendFlag(16384, true)
                AppSettings.rateDialogStage = AppSettings.rateDialogStage + 1
                PrefUtil.putInt(
                    this,
                    "ShowRateDialogCount",
                    AppSettings.rateDialogStage
                )
                // From here on, allTime stops counting seconds and holds the allDay baseline
                // for the later stages.
                AppSettings.allTime = AppSettings.allDay
                PrefUtil.putInt(this, "allTime", AppSettings.allTime)
            } else {
                AppSettings.allTime = allTime
                PrefUtil.putInt(this, "allTime", AppSettings.allTime)
            }
        }
        // Logs the counters only when CoreSdk reports a debug build.
        if (CoreSdk.isDebug()) {
            Log.d(
                "LDJ",
                "AppConfig.allTime==" + AppSettings.allTime +
                        "     AppConfig.allDay==" + AppSettings.allDay +
                        "     AppConfig.allTime==" + AppSettings.allTime +
                        "     AppConfig.saveCount==" + AppSettings.saveCount
            )
        }
    }

    /**
     * Builds one PenView at pen_width by pen_height, with the given horizontal margin and a 10dp
     * top margin; loadPenLayout adds these when the themed array has more pens than the row.
     */
    private fun createPenView(margin: Int): PenView {
        val view: PenView = PenView(this)
        view.setLayoutParams(
            LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.pen_width),
                getResources().getDimensionPixelSize(R.dimen.pen_height)
            )
        )
        val padding: Int = getResources().getDimensionPixelSize(R.dimen.dimen_10dp)
        val layoutParams: LinearLayout.LayoutParams =
            view.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams.setMargins(margin, padding, margin, 0)
        return view
    }

    /**
     * Must run after setContentView, since every field is looked up in the inflated layout; all
     * buttons share onClick as their listener.
     */
    private fun bindViews() {
        this.colorRecycler = findViewById<RecyclerView>(R.id.color_recycler)
        this.paintingView = findViewById<PaintingView>(R.id.painting_view)
        this.penContainer = findViewById<LinearLayout>(R.id.pen_linear)
        this.doneButton = findViewById<View>(R.id.top_done)
        this.redoButton = findViewById<View>(R.id.top_redo)
        this.undoButton = findViewById<View>(R.id.top_undo)
        this.skipModeButton = findViewById<View>(R.id.top_skip_mode)
        this.areaCtrlButton = findViewById<View>(R.id.top_area_ctrl)
        this.skipButton = findViewById<View>(R.id.skip)
        this.nextButton = findViewById<View>(R.id.next)
        this.bottomShadow = findViewById<View>(R.id.bottom_shadow)
        val top_back: TintImageView = findViewById<TintImageView>(R.id.top_back)!!
        top_back.setOnClickListener(this)
        this.doneButton?.setOnClickListener(this)
        this.redoButton?.setOnClickListener(this)
        this.undoButton?.setOnClickListener(this)
        this.skipModeButton?.setOnClickListener(this)
        this.skipButton?.setOnClickListener(this)
        this.nextButton?.setOnClickListener(this)
        this.areaCtrlButton?.setOnClickListener(this)
        // Area control is restored from the "area_ctrl" preference, which defaults to on; onCreate
        // later copies this state into the painting view.
        this.areaCtrlButton?.setSelected(
            PrefUtil.getBoolean(
                this,
                "area_ctrl",
                true
            )
        )
        // Undo and redo start disabled until onStepCommitted enables undo.
        this.redoButton?.setEnabled(false)
        this.undoButton?.setEnabled(false)
    }

    /**
     * Used by onBusyChanged to avoid opening or dismissing a dialog on a finishing or destroyed
     * window.
     */
    private val isActivityDestroyed: Boolean // 检查Activity是否被销毁
        get() {
            if (isFinishing()) {
                return true
            } else if (Build.VERSION.SDK_INT >= 17) {
                return isDestroyed()
            }
            return false
        }

    private fun selectPen(pen: PenView?) {
        // The brush is set from the pen's enum class name before the list changes, so the painting
        // view uses the new pen even while the list is animating.
        paintingView?.setBrushName(pen?.mPenEnum?.clsName)
        // Pen type 1 hides the list, 2 shows the colors, 3 shows the stickers
        when (pen?.mPenEnum?.type) {
            // A type 1 pen slides an existing list out; with no list showing, nothing animates.
            1 -> if (colorRecycler?.getAdapter() != null) {
                swapAdapterAnimated(null)
            }

            3 -> {
                // The sticker adapter is built once and then reused. A sticker starts unlocked if
                // the picture has it unlocked or VIP is on; when the picture's pendingCount is
                // above 0, every video sticker is unlocked as well.
                if (this.chartletAdapter == null) {
                    val values: Array<ChartletEnum> = ChartletEnum.values()
                    var i: Int = 0
                    val length: Int = this.chartletUnlocked.size
                    while (i < length) {
                        this.chartletUnlocked[i] =
                            (this.picture?.isUnlocked(values[i].id) ?: false) || BillingManager.isVipEnabled()
                        i++
                    }
                    if ((this.picture?.pendingCount ?: 0) > 0) {
                        i = 0
                        while (i < length) {
                            if (values[i].isVideo()) {
                                this.chartletUnlocked[i] = true
                            }
                            i++
                        }
                    }
                    this.chartletAdapter = ChartletAdapter(this, this.chartletUnlocked, this)
                }
                // Re-selecting while stickers already show does not start another slide.
                if (colorRecycler?.getAdapter() == chartletAdapter) return
                swapAdapterAnimated(this.chartletAdapter)
            }

            2 -> {
                // No selected palette color means the rainbow entry: the pen shows multicolor and
                // the painting view gets color 0 with its rainbow flag set.
                if (colorAdapter?.selectedColor() == null) {
                    pen.setColorful()
                    paintingView?.setColor(0, true)
                } else {
                    val color: Int = colorAdapter?.selectedColor()!!
                    pen.setColor(color)
                    paintingView?.setColor(color, false)
                }
                // Colors already showing: only the pen and brush color change.
                if (colorRecycler?.getAdapter() == colorAdapter) return
                swapAdapterAnimated(colorAdapter)
            }
        }
    }

    /**
     * After the ruler tutorial closes, the Lottie hint is rescheduled 3 s later if hints are still
     * on; onClick removed any pending hint before showing the tutorial.
     */
    private fun onRulerTutorialDismiss(dialog: DialogInterface?) {
        if (this.tipShowing) {
            this.handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 3000L)
        }
    }

    /**
     * Same rescheduling as onRulerTutorialDismiss, for the sticker (Wand) tutorial.
     */
    private fun onStickerTutorialDismiss(dialog: DialogInterface?) {
        if (this.tipShowing) {
            this.handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 3000L)
        }
    }

    /**
     * Stops the repeating pulse of the coloring tip when its popup is dismissed.
     */
    private fun cancelAnimator(valueAnimator: ValueAnimator) {
        valueAnimator.cancel()
    }

    /**
     * Applies the animator's value as a uniform scale; with values 0.8, 1 and 0.8 the tip pulses.
     */
    private fun updateTipScale(tipColoringView: TextView, valueAnimator: ValueAnimator) {
        val scale: Float = valueAnimator.getAnimatedValue() as Float
        tipColoringView.setScaleX(scale)
        tipColoringView.setScaleY(scale)
    }

    /**
     * Touch interceptor of the coloring tip. A touch inside the tip's measured bounds closes it
     * and acts as a tap on the layout switch button. Every touch is reported as consumed.
     */
    private fun onTipTouch(tipColoringView: TextView, view: View?, event: MotionEvent?): Boolean {
        if (event != null && event.getX() > 0 && event.getY() > 0 &&
            event.getX() < (tipColoringView.getMeasuredWidth()) &&
            event.getY() < (tipColoringView.getMeasuredHeight())
        ) {
            tipPopup?.dismiss()
            onClick(skipModeButton)
        }
        return true
    }

    /**
     * Stores that the first tutorial was seen. With colorMode true, SVG playback starts 1.5 s
     * later; otherwise the Lottie hint is scheduled after 6 s if hints are on.
     */
    private fun onTutorialDismiss(colorMode: Boolean) {
        PrefUtil.putBoolean(this, "show_tutorial", false)
        if (colorMode) {
            this.handler?.postDelayed(Runnable { this.showSkipTip() }, 1500L)
        } else if (tipShowing) {
            handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 6000L)
        }
    }

    /**
     * Posted 5 s after a reward ad starts, so clicks are accepted again after that time at the
     * latest.
     */
    private fun resetProcessing() {
        processing = false
    }

    /**
     * Prepares the painting view's SVG playback and shows the skip button; the skip tap then calls
     * finishSvgAnimation.
     */
    private fun showSkipTip() {
        paintingView?.prepareSvgPlayback()
        skipButton?.setVisibility(View.VISIBLE)
    }

    /**
     * Same steps as showSkipTip; onCreate posts this one 1.5 s after start when no interstitial
     * was shown.
     */
    private fun showSkipTipDelayed() {
        paintingView?.prepareSvgPlayback()
        skipButton?.setVisibility(View.VISIBLE)
    }

    /**
     * Switches between the line and coloring pen layouts. The header slides up and the pen row
     * slides down, the layout is rebuilt while hidden, then both slide back. Painting touch stays
     * closed until AnimationEndListener reopens it.
     */
    private fun switchPenMode(targetColor: Boolean) {
        paintingView?.closeTouch = true
        // Entering coloring enables done when a work exists or there are unsaved changes.
        if (targetColor && (work != null || !saved)) {
            doneButton?.setEnabled(true)
        }
        // Action 3 matches neither branch of the when in saveWorkInBackground, so it only saves
        // and posts no exit or share.
        if (!saved) this.saveWork(3)
        val penContainerResId: Int =
            if (targetColor) R.attr.coloringPens else R.attr.linePens
        val container: View = penContainer?.getParent() as View
        val header: View = findViewById<View>(R.id.top_tool)!!
        val shadow: View = findViewById<View>(R.id.top_shadow)!!
        val listener: OffsetUpdateListener =
            OffsetUpdateListener(header, shadow, container, this)
        // The down distance covers the pen row plus the shadow and the list when visible. For
        // example, a 200 px row, 16 px shadow and 120 px list give 336.
        val containerHeight: Int =
            container.getHeight() + (if (bottomShadow != null && bottomShadow!!.getVisibility() == View.VISIBLE) bottomShadow!!.getHeight() else 0) + (if (colorRecycler != null && colorRecycler!!.getVisibility() == View.VISIBLE) colorRecycler!!.getHeight() else 0)
        listener.setDownOffset(containerHeight)
        listener.setUpOffset(header.getHeight() + shadow.getHeight())
        // The animator runs past 1 to 1.2: up to 1 everything slides away; from 1 to 1.2
        // OffsetUpdateListener moves only the header and shadow back by a fifth of their offset.
        val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.2f)
        valueAnimator.addUpdateListener(listener)
        valueAnimator.setDuration(200L)
        valueAnimator.setInterpolator(AccelerateInterpolator())
        valueAnimator.addListener(object : EmptyAnimatorListener() {
            // At start the painting view switches layer, and undo and redo are disabled for the
            // new layer. The current palette position is stored: going to coloring stores the line
            // position in coloringIndex, and going back stores the coloring position in lineIndex.
            override fun onAnimationStart(animator: Animator) {
                paintingView?.switchLayer(targetColor)
                redoButton?.setEnabled(false)
                undoButton?.setEnabled(false)
                skipModeButton?.setSelected(targetColor)
                if (targetColor) {
                    coloringIndex = colorAdapter?.colorIndex() ?: 0
                } else {
                    lineIndex = colorAdapter?.colorIndex() ?: 0
                }
            }

            // Runs while both bars are off screen: the pen row is rebuilt, the list is hidden and
            // emptied, and its decoration is dropped, so the first pen click after the switch
            // slides a list in from scratch.
            override fun onAnimationEnd(animator: Animator) {
                loadPenLayout(penContainerResId)
                areaCtrlButton?.setVisibility(if (targetColor) View.VISIBLE else View.INVISIBLE)
                colorRecycler?.setVisibility(View.GONE)
                colorRecycler?.setAdapter(null)
                if ((colorRecycler?.getItemDecorationCount() ?: 0) > 0) {
                    colorRecycler?.removeItemDecorationAt(0)
                }
                // Restores the position stored for the target layout on the previous switch, or
                // the starting value from onCreate.
                val index: Int =
                    if (targetColor) lineIndex else coloringIndex
                colorAdapter?.select(index == -1, index)
                // The palette is reloaded from the repository for the target layout and handed to
                // the adapter.
                colorsArray =
                    ColorRepository().getColorsByType(if (targetColor) ColorRepository.coloringColorsKey() else ColorRepository.lineColorsKey())
                colorAdapter?.colors = colorsArray!!
                // The list is now gone, so the return distance is only the pen row plus a visible
                // shadow.
                listener.setDownOffset(
                    (container.getHeight() + (if (bottomShadow != null && bottomShadow!!.getVisibility() == View.VISIBLE) bottomShadow!!.getHeight() else 0))
                )
                val valueAnimator1: ValueAnimator = ValueAnimator.ofFloat(1f, 0.0f)
                valueAnimator1.addUpdateListener(listener)
                valueAnimator1.setDuration(300L)
                valueAnimator1.setInterpolator(DecelerateInterpolator(2f))
                valueAnimator1.start()
                // The end listener resets the bars, re-enables the switch button, reopens touch
                // and selects the second pen.
                valueAnimator1.addListener(AnimationEndListener(header, shadow, targetColor, this@DrawActivity))
            }
        })
        valueAnimator.start()
    }

    /**
     * Frees the painting view's resources and requests garbage collection; it is called on the
     * share path before finish and again in onDestroy.
     */
    private fun releaseMemory() {
        paintingView?.release()
        System.gc()
    }

    /**
     * Action 4 exits after saving, 5 opens sharing, and any other value only saves. The work runs
     * on the shared thread pool, off the main thread.
     */
    private fun saveWork(action: Int) {
        ThreadPools.execute(Runnable { this.saveWorkInBackground(action) })
    }

    /**
     * Posted from the save thread; `saved` is true by then, so onBackPressed leaves the screen
     * instead of saving again.
     */
    private fun exitAfterSave() {
        progressDialog?.dismiss()
        onBackPressed()
    }

    /**
     * Posted from the save thread after action 5: closes the loading dialog, starts ShareActivity,
     * frees the painting and finishes.
     */
    private fun shareAndFinish() {
        progressDialog?.dismiss()
        launchActivity(ShareActivity::class.java)
        this.releaseMemory()
        finish()
    }

    /**
     * Synchronized on the activity, so two queued saves run one after the other and only the first
     * can take the `work == null` branch and create a record.
     */
    @Synchronized
    private fun saveWorkInBackground(action: Int) {
        val parent: File
        // One timestamp names all four image files of a new work and is its update time.
        val timestamp: Long = System.currentTimeMillis()
        val repository: WorkRepository = WorkRepository()
        DebugLog.enabled = true
        // First save: creates the Work, points its images at filesDir/images/<timestamp>_1, _2,
        // _thum and _pre .png, and stores painting data, sticker data and line mode.
        if (work == null) {
            parent = File(filesDir.getAbsolutePath() + File.separator + "images")
            if (!parent.exists()) parent.mkdir()
            work = Work()
            if (mode == 1) {
                work!!.setDarkStyle()
            } else if (mode == 2) {
                work!!.setLightStyle()
            }
            work!!.setUpdateTime(timestamp)
            work!!.setFirstImage(parent.getAbsolutePath() + File.separator + timestamp + "_1.png")
            work!!.setSecondImage(parent.getAbsolutePath() + File.separator + timestamp + "_2.png")
            work!!.setThumbnail(parent.getAbsolutePath() + File.separator + timestamp + "_thum.png")
            work!!.setPreview(parent.getAbsolutePath() + File.separator + timestamp + "_pre.png")
            work!!.setUpdateTime(timestamp)
            work!!.setPictureId(picture!!.id.toLong())
            work!!.setData(paintingView!!.mData)
            work!!.setChartletData(paintingView!!.chartletData)
            val lineModePos: Int = paintingView!!.lineModePos
            // A lineModePos of -1 clears the line mode; any other value is stored.
            if (lineModePos == -1) {
                work!!.clearLineMode()
            } else {
                work!!.setLineMode(lineModePos)
            }
            // saveWork returns the id used to reload the record, so the field holds the stored
            // Work and later saves take the else branch.
            work = repository.findWorkById(repository.saveWork(work!!))
            // Flag 256 is added only when a new work is created; flag 512 and the wid extra follow
            // on every save.
            this.addSendFlag(256, true)
        } else {
            work?.setUpdateTime(timestamp)
            work?.setData(paintingView!!.mData)
            work?.setChartletData(paintingView!!.chartletData)
            // Line mode is updated only for a work not in coloring mode.
            if (work?.isColoringMode() != true) {
                val lineModePos: Int = paintingView!!.lineModePos
                if (lineModePos == -1) {
                    work?.clearLineMode()
                } else {
                    work?.setLineMode(lineModePos)
                }
            }
            work = repository.findWorkById(repository.saveWork(work!!))
        }
        this.addSendFlag(512, true)
        this.addSendLongExtra("wid", work!!.getId().toLong(), true)
        // When the picture's work path is not this work's thumbnail, the picture is repointed to
        // it and saved, and its id and flag 1024 are added for the caller.
        if (work!!.getThumbnail() != picture?.workPath) {
            picture?.setWorkPath(work!!.getThumbnail())
            PictureRepository().updatePicture(picture!!)
            this.addSendLongExtra("pid", picture!!.id.toLong(), true)
            this.addSendFlag(1024, true)
        }
        // The coloring and line layers are written only when the painting view has them; the
        // preview is always written.
        val renderBitmap = paintingView?.coloringBitmap
        if (renderBitmap != null) {
            BitmapSaver.saveBitmap(renderBitmap, File(work!!.getColoringPath()))
        }

        val lineBitmap = paintingView?.lineBitmap
        if (lineBitmap != null) {
            BitmapSaver.saveBitmap(lineBitmap, File(work!!.getLinePath()))
        }
        val preBitmap: Bitmap = paintingView!!.getPreBitmap()
        BitmapSaver.saveBitmap(preBitmap, File(work!!.getPrePath()))

        // The thumbnail is a square sized like one grid cell: 3 columns on large screens, else 2.
        // For example, 1080 px width with a 16 px margin and 2 columns gives (1080 − 48) / 2 =
        // 516.
        val column: Int =
            if (ScreenSizeChecker.isLargeScreen(this)) 3 else 2
        val size: Int =
            (resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.subject_start_end_margin) * (column + 1)) / column
        val bitmap: Bitmap = Bitmap.createScaledBitmap(preBitmap, size, size, true)
        BitmapSaver.saveBitmap(bitmap, File(work!!.getThumbnail()))

        // The thumbnail file was rewritten at the same path, so its cached bitmap is evicted and
        // the next load reads the new file.
        BitmapLoader.removeBitmap(work!!.getThumbnail())
        this.saved = true
        // Only exit and share count as finished saves: they raise saveCount, run the rating check
        // on this thread and post the UI step to the main thread.
        when (action) {
            4 -> {
                AppSettings.saveCount = AppSettings.saveCount + 1
                PrefUtil.putInt(this, "saveCount", AppSettings.saveCount)
                this.checkRateDialog()
                this.handler?.post(Runnable { this.exitAfterSave() })
            }

            5 -> {
                AppSettings.saveCount = AppSettings.saveCount + 1
                PrefUtil.putInt(this, "saveCount", AppSettings.saveCount)
                this.checkRateDialog()
                this.handler?.post(Runnable { this.shareAndFinish() })
            }
        }
    }

    /**
     * Rebuilds the pen row from the themed array of pen names. Existing PenViews are reused, added
     * or removed to match the array, margins are spread to fit the screen, and the row is set
     * either to scroll or to center.
     */
    @SuppressLint("ResourceType")
    private fun loadPenLayout(penResId: Int) {
        var margin: Int
        // The theme attribute resolves to the id of a typed array whose entries are pen names.
        val penAttrs: TypedArray = obtainStyledAttributes(null, intArrayOf(penResId))
        val penResArray: TypedArray = resources.obtainTypedArray(penAttrs.getResourceId(0, 0))
        penAttrs.recycle()
        // A positive difference means pens must be added; a negative one means the surplus
        // children at the end are removed.
        val countDiff: Int = penResArray.length() - penContainer!!.getChildCount()
        // Fewer than 5 pens use 10dp margins. Larger sets start at 3dp and may be widened by the
        // fitting step below.
        if (penResArray.length() < 5) {
            margin = getResources().getDimensionPixelSize(R.dimen.dimen_10dp)
        } else {
            margin = getResources().getDimensionPixelSize(R.dimen.dimen_3dp)
            val penWidth: Int = getResources().getDimensionPixelSize(R.dimen.pen_width)
            // Width with a 1.5 margin pair at each end. For example, 8 pens of 120 px with a 9 px
            // margin need 180 + 960 = 1140 px, over a 1080 px screen.
            var totalWidth: Int = (penResArray.length() + 2) * 2 * margin + penResArray.length() * penWidth
            if (totalWidth > getResources().getDisplayMetrics().widthPixels) {
                // Drop pens from the visible count until they fit the screen width
                var count: Int = penResArray.length() + 1
                // In that example count goes from 9 to 8, giving 144 + 9 + 960 − 60 = 1053, which
                // fits. The margin becomes (1080 − 960 + 60) / 17 = 10, so half a pen stays
                // visible at the edge. All 8 pens are still added; count only sets the margin.
                while (totalWidth > getResources().getDisplayMetrics().widthPixels) {
                    count--
                    totalWidth = count * 2 * margin + margin + count * penWidth - penWidth / 2
                }
                margin = (getResources().getDisplayMetrics().widthPixels - count * penWidth + penWidth / 2) / (count * 2 + 1)
            }
        }
        // Adding pens: existing children take the new margin first, then new PenViews are appended
        // with it.
        if (countDiff > 0) {
            for (i in 0 until penContainer!!.getChildCount()) {
                (penContainer!!.getChildAt(i).getLayoutParams() as LinearLayout.LayoutParams).leftMargin = margin
                (penContainer!!.getChildAt(i).getLayoutParams() as LinearLayout.LayoutParams).rightMargin = margin
            }
            for (i in 0 until countDiff) {
                penContainer?.addView(this.createPenView(margin))
            }
        } else if (countDiff < 0) {
            // Removing pens: the children that stay take the new margin, then the tail beyond the
            // array length is removed.
            for (i in 0 until penResArray.length()) {
                (penContainer!!.getChildAt(i).getLayoutParams() as LinearLayout.LayoutParams).leftMargin = margin
                (penContainer!!.getChildAt(i).getLayoutParams() as LinearLayout.LayoutParams).rightMargin = margin
            }
            penContainer?.removeViews(penResArray.length(), Math.abs(countDiff))
        }
        // Every kept pen is reset from its name, unselected and given full progress, so onClick's
        // isSelected check treats them all as unselected.
        for (i in 0 until penResArray.length()) {
            val pen: PenView = penContainer!!.getChildAt(i) as PenView
            pen.setPenEnum(penResArray.getString(i) ?: "")
            pen.isSelected = false
            pen.setProgress(1f)
            pen.setOnClickListener(this)
        }
        penResArray.recycle()
        // The outer pens get three times the margin, which insets the row from both screen edges.
        val firstPen: View? = penContainer?.getChildAt(0)
        if (firstPen != null) {
            (firstPen.getLayoutParams() as LinearLayout.LayoutParams).leftMargin = margin * 3
        }
        val lastPen: View? =
            penContainer?.getChildAt((penContainer?.getChildCount() ?: 1) - 1)
        if (lastPen != null) {
            (lastPen.getLayoutParams() as LinearLayout.LayoutParams).rightMargin = margin * 3
        }
        if (penContainer != null) {
            // A row wider than the screen fills the HorizontalScrollView and scrolls from the
            // start; a narrower row is centered.
            penContainer!!.measure(View.MeasureSpec.UNSPECIFIED, 0)
            if (penContainer!!.getMeasuredWidth() > getResources()
                    .getDisplayMetrics().widthPixels
            ) {
                (penContainer!!.getParent() as HorizontalScrollView).setFillViewport(true)
                (penContainer!!.getLayoutParams() as FrameLayout.LayoutParams).gravity =
                    Gravity.NO_GRAVITY
            } else {
                (penContainer!!.getParent() as HorizontalScrollView).setFillViewport(false)
                (penContainer!!.getLayoutParams() as FrameLayout.LayoutParams).gravity =
                    Gravity.CENTER_HORIZONTAL
            }
        }
    }

    /**
     * Opens the color picker for one palette slot. A visible area control means the coloring
     * layout, so the coloring theme array supplies the slot's default color, with black as
     * fallback. The picker edits this.colorsArray, the field, and not the local TypedArray that
     * shadows it.
     */
    override fun onEditSlot(position: Int) {
        val penColorsResId: Int = (if ((areaCtrlButton != null) && (areaCtrlButton!!.getVisibility() == View.VISIBLE)) R.attr.penColoringColors else R.attr.penLineColors)
        val penColorsAttr: TypedArray = this.obtainStyledAttributes(
            null,
            intArrayOf(penColorsResId)
        )
        val resId: Int = penColorsAttr.getResourceId(0, 0)
        penColorsAttr.recycle()
        val colorsArray: TypedArray =
            getResources().obtainTypedArray(resId)
        ColorPickerDialog(this)
            .setColors(this.colorsArray, position, colorsArray.getColor(position, Color.BLACK))
            .setListener(this)
            .show()
        // The default color was already read, so the typed array can be recycled while the dialog
        // is showing.
        colorsArray.recycle()
        // Editing a slot turns off the color panel tip preference.
        PrefUtil.putBoolean(this, "color_panel_tip", false)
    }

    /**
     * The painting view reports a missed sticker, and a ClearStickerDialog is shown.
     */
    override fun onStickerMissed() {
        ClearStickerDialog(this).show()
    }

    /**
     * Applies a picked custom color to the adapter, the selected pen and the brush, then stores
     * changed palette slots in ColorRepository.
     */
    override fun onColorPicked(color: Int) {
        colorAdapter?.setCustomColor(color)
        colorAdapter?.notifyDataSetChanged()
        selectedPen?.setColor(color)
        paintingView?.setColor(color, false)

        val repository: ColorRepository =
            ColorRepository()
        val colorList =
            repository.listByType(if ((areaCtrlButton != null) && (areaCtrlButton!!.getVisibility() == View.VISIBLE)) ColorRepository.coloringColorsKey() else ColorRepository.lineColorsKey())
        // Same palette write-back as for code 22 in onDialogAction.
        for (i in 0 until (if (colorsArray == null) 0 else colorsArray!!.size)) {
            // Rows are matched to palette entries by index; palette entries beyond the stored list
            // are skipped, and only rows whose color differs are updated.
            if (colorList.size > i) {
                if (colorList.get(i)!!.getColor() != colorsArray!!.get(i)) {
                    colorList.get(i)!!.setColor(colorsArray!!.get(i))
                    repository.update(colorList.get(i)!!)
                }
            }
        }
    }

    /**
     * Stores which sticker to unlock; StickerAdUnlockDialog reports back through onDialogAction
     * with code 24.
     */
    override fun onVideoStickerLocked(position: Int) {
        chartletIndex = position
        StickerAdUnlockDialog(this).setListener(this).show()
    }

    /**
     * The first pinch turns the Lottie hint off for good: pending hint messages are removed, the
     * preference is cleared and the card is hidden.
     */
    override fun onPinchStart() {
        if (tipShowing) {
            handler?.removeMessages(MSG_UPDATE_TIP)
            tipShowing = false
            PrefUtil.putBoolean(this, "showTipLottie", false)
            val lottieView: LottieAnimationView =
                findViewById<LottieAnimationView>(R.id.lottie_view)!!
            if (lottieView.isAnimating()) lottieView.cancelAnimation()
            findViewById<CardView>(R.id.lottie_tip)!!.setVisibility(View.GONE)
        }
    }

    /**
     * A new step enables undo and clears redo. Done becomes enabled here only in the coloring
     * layout, where area control is visible; in the line layout it waits for onGuideFinished or a
     * layout switch.
     */
    override fun onStepCommitted() {
        undoButton?.setEnabled(true)
        redoButton?.setEnabled(false)
        if (doneButton != null && !doneButton!!.isEnabled()) {
            if (areaCtrlButton != null && areaCtrlButton!!.getVisibility() == View.VISIBLE) {
                doneButton?.setEnabled(true)
            }
        }
        this.saved = false
    }

    /**
     * Every billing item is accepted.
     */
    override fun isValid(sku: BillingItem): Boolean {
        return true
    }

    /**
     * Shows billing errors in a SubMsgDialog, using the error code as its description.
     */
    override fun onError(error: Int) {
        SubMsgDialog(this).setDescription(error).show()
    }

    /**
     * Handles action codes sent by the dialogs; each handled code starts one flow, and the method
     * returns false for every code.
     */
    override fun onDialogAction(target: Int): Boolean {
        when (target) {
            // weekly subscription
            14 -> {
                // Read before the weekly purchase starts, so onItemLoaded can tell whether a gift
                // was active at launch.
                premiumChecked = BillingManager.isGiftedEnabled()
                BillingManager.getInstance()
                    ?.launchPurchase(this, SubscriptionPlans.weeklyPlan, null, this)
            }

            // monthly subscription
            15 -> {
                BillingManager.getInstance()
                    ?.launchPurchase(this, SubscriptionPlans.monthlyPlan, null, this)
            }

            // yearly subscription
            16 -> {
                BillingManager.getInstance()
                    ?.launchPurchase(this, SubscriptionPlans.yearlyPlan, null, this)
            }

            // Opens the store's subscription management screen.
            17 -> {
                BillingManager.getInstance()?.openSubscriptionManager(this)
            }

            // feedback
            18 -> {
                // Opens feedback with the app's current version name.
                FeedbackHelper.showFeedback(
                    this, getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    "YOUR_FEEDBACK_APP_KEY"
                )
            }

            // pick a color from the painting
            21 -> {
                // Colors are picked from the painting through its parent ScaleChildFrameLayout,
                // which shows an indicator and reports the picked color to this activity.
                if (this.paintingView?.getParent() != null) {
                    (this.paintingView?.getParent() as ScaleChildFrameLayout).showIndicator()
                    (this.paintingView?.getParent() as ScaleChildFrameLayout).setExtractionColorListener(this)
                }
            }

            // After the palette was edited, the list is refreshed, the selected color is applied
            // to pen and brush, and changed slots are written back as in onColorPicked; nothing
            // happens without a selected color.
            22 -> {
                colorAdapter?.notifyDataSetChanged()
                val color: Int? = colorAdapter?.selectedColor()
                if (color != null) {
                    selectedPen?.setColor(color)
                    paintingView?.setColor(color, false)
                    val repository: ColorRepository = ColorRepository()
                    val colorList = repository.listByType(
                        if (areaCtrlButton != null && areaCtrlButton!!.getVisibility() == View.VISIBLE) ColorRepository.coloringColorsKey() else ColorRepository.lineColorsKey()
                    )
                    for (i in 0 until (if (colorsArray == null) 0 else colorsArray!!.size)) {
                        if (colorList.size > i) {
                            if (colorList.get(i)!!.getColor() != colorsArray!!.get(i)) {
                                colorList.get(i)!!.setColor(colorsArray!!.get(i))
                                repository.update(colorList.get(i)!!)
                            }
                        }
                    }
                }
            }

            // unlock a sticker by watching a rewarded video
            24 -> {
                // showAd reports whether a video actually played. The callback always clears
                // processing and rewardPending, and on success posts the unlock to the main
                // thread: flag, list refresh, picture unlock, selection, persistence.
                val adPlayed: Boolean = RewardVideo.UNLOCK_STICKER.showAd { success: Boolean ->
                    processing = false
                    if (rewardPending && success) {
                        handler?.post(Runnable {
                            chartletUnlocked[chartletIndex] = true
                            chartletAdapter?.notifyDataSetChanged()
                            picture?.unlock(ChartletEnum.values().get(chartletIndex).id)
                            ChartletAdapter.selected = chartletIndex
                            picture?.let { PictureRepository().update(it) }
                        })
                    }
                    rewardPending = false
                }
                // Only a played ad sets the busy and pending flags; the 5 s resetProcessing post
                // limits how long clicks stay blocked.
                if (adPlayed) {
                    processing = true
                    rewardPending = true
                    handler?.postDelayed(Runnable { this.resetProcessing() }, 5000L)
                }
            }

            // Opens the subscription dialog, with this activity as its listener.
            25 -> {
                SubDialog(this).setListener(this).show()
            }
        }
        return false
    }

    /**
     * Tracks an Adjust event for the plan that was loaded, shows a SubMsgDialog (state 1 for a
     * trial while premiumChecked is false, else 3) and unlocks every sticker in the list.
     */
    override fun onItemLoaded(sku: BillingItem) {
        if (sku == SubscriptionPlans.weeklyPlan) {
            Adjust.trackEvent(AdjustEvent("8jq3kp"))
        } else if (sku == SubscriptionPlans.monthlyPlan) {
            Adjust.trackEvent(AdjustEvent("ehp7n4"))
        } else if (sku == SubscriptionPlans.yearlyPlan) {
            Adjust.trackEvent(AdjustEvent("jbbuct"))
        }
        if (sku.isTrial && !premiumChecked) {
            SubMsgDialog(this).setState(1).show()
        } else {
            SubMsgDialog(this).setState(3).show()
        }
        for (i in chartletUnlocked.indices) {
            chartletUnlocked[i] = true
        }
        chartletAdapter?.notifyDataSetChanged()
    }

    /**
     * Any message on the handler takes this path; only MSG_UPDATE_TIP is sent. The hint shows only
     * while hints are on and no tutorial dialog is open, and the message is always reported as
     * handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (tipShowing && tutorialDialog?.isShowing() != true) {
            findViewById<View>(R.id.lottie_tip)!!.setVisibility(View.VISIBLE)
            findViewById<LottieAnimationView>(R.id.lottie_view)!!.playAnimation()
        }
        return true
    }

    /**
     * While hints are on, a touch that starts hides the Lottie hint and cancels a pending one; a
     * touch that ends schedules it again after 3 s.
     */
    override fun onTouchActive(enabled: Boolean) {
        if (tipShowing) {
            if (enabled) {
                handler?.removeMessages(MSG_UPDATE_TIP)
                val lottieView: LottieAnimationView =
                    findViewById<LottieAnimationView>(R.id.lottie_view)!!
                if (lottieView.isAnimating()) lottieView.cancelAnimation()
                findViewById<CardView>(R.id.lottie_tip)!!.setVisibility(View.GONE)
            } else {
                handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 3000L)
            }
        }
    }

    /**
     * Runs when the guided drawing ends: enables done, swaps the skip button for the layout switch
     * and counts completions in "finish_times". From the second completion, "rate_times" is set to
     * 1 if it is still 0. Adjust events are tracked at completions 1, 5 and 10, and on every
     * completion for the dark or light style.
     */
    override fun onGuideFinished() {
        doneButton?.setEnabled(true)
        skipButton?.setVisibility(View.GONE)
        skipModeButton?.setVisibility(View.VISIBLE)
        skipModeButton?.setSelected(false)

        // 记录完成次数
        var count: Int =
            PrefUtil.getInt(this, "finish_times", 0)
        ++count
        if (PrefUtil.getInt(this, "rate_times", 0) == 0 && count > 1) {
            PrefUtil.putInt(this, "rate_times", 1)
        }
        when (count) {
            1 -> Adjust.trackEvent(AdjustEvent("98zefv"))
            5 -> Adjust.trackEvent(AdjustEvent("ezvv8a"))
            10 -> Adjust.trackEvent(AdjustEvent("a40sx5"))
        }
        val groupId: Int? = picture?.groupId
        if (groupId != null) {
            val map = HashMap<String, String>()
            map.put("group" + (groupId / 1000), "" + groupId)
        }
        // Without a work the style comes from mode 1; with a work it comes from the work's dark
        // flag.
        Adjust.trackEvent(AdjustEvent(if (if (work == null) mode == 1 else work!!.isDark()) "le2msa" else "tded0o"))
        PrefUtil.putInt(this, "finish_times", count)

        // 如果上色模式按钮显示且未显示过上色提示，则显示提示
        if (skipModeButton != null && PrefUtil.getBoolean(this, "show_tip_popup", true)) {
            val tipColoringView: TextView = TextView(this)
            tipColoringView.setText(R.string.draw_coloring)
            tipColoringView.setGravity(Gravity.CENTER)
            tipColoringView.setPadding(
                0, this.getResources().getDimensionPixelSize(R.dimen.dimen_8dp),
                0, 0
            )
            val array: TypedArray =
                this.obtainStyledAttributes(
                    null, intArrayOf(
                        R.attr.tipColoringBg
                    )
                )
            tipColoringView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.dimen_16sp).toFloat()
            )
            val resId: Int = array.getResourceId(0, 0)
            array.recycle()
            tipColoringView.setBackgroundResource(resId)
            tipColoringView.measure(0, 0)
            tipColoringView.setLayoutParams(FrameLayout.LayoutParams(-2, -2))
            tipPopup = PopupWindow(tipColoringView, -2, -2)
            tipPopup!!.setOutsideTouchable(true)
            tipPopup?.setBackgroundDrawable(null)
            val statusBarHeight: Int =
                if (Build.VERSION.SDK_INT >= 23) StatusBarUtil.getStatusBarHeight(this) else 0
            // Centers the tip under the switch button. For example, left 900, width 96 and tip
            // width 200 give x = 848; y is just below the button, plus 1dp and the status bar.
            val x: Int = skipModeButton!!.getLeft() + skipModeButton!!.getMeasuredWidth() / 2 - tipColoringView.getMeasuredWidth() / 2
            val y: Int =
                skipModeButton!!.getTop() + skipModeButton!!.getMeasuredHeight() + (skipModeButton!!.getParent() as View).getTop() + getResources().getDimensionPixelSize(
                    R.dimen.dimen_1dp
                ) + statusBarHeight
            tipPopup?.showAtLocation(skipModeButton, 51, x, y)

            // Pulses between 0.8 and 1 every 2 s, repeated up to 10000 times; the dismiss listener
            // cancels it.
            val valueAnimator1: ValueAnimator = ValueAnimator.ofFloat(0.8f, 1f, 0.8f)
            valueAnimator1.addUpdateListener { animation ->
                this@DrawActivity.updateTipScale(tipColoringView, animation)
            }
            valueAnimator1.setDuration(2000L)
            valueAnimator1.setRepeatCount(10000)
            valueAnimator1.start()
            // The popup's touches go to onTipTouch, so a tap on the tip switches to coloring.
            tipPopup?.getContentView()?.setFocusable(true)
            tipPopup?.setOutsideTouchable(true)
            tipPopup?.setTouchInterceptor { view, event ->
                this@DrawActivity.onTipTouch(tipColoringView, view, event)
            }
            tipPopup?.setOnDismissListener {
                this@DrawActivity.cancelAnimator(valueAnimator1)
            }
            // The tip is shown only once; the preference is cleared right after showing it.
            PrefUtil.putBoolean(this, "show_tip_popup", false)
        }
    }

    /**
     * Follows the painting view's busy state. Busy opens a new LoadingDialog. Idle re-enables the
     * layout switch, closes the dialog, selects the second pen and schedules the Lottie hint once
     * the first tutorial was seen.
     */
    override fun onBusyChanged(visible: Boolean) {
        if (this.isActivityDestroyed) return
        if (visible) {
            this.progressDialog = LoadingDialog(this)
            this.progressDialog!!.show()
        } else {
            skipModeButton?.setEnabled(true)
            if (this.progressDialog != null && this.progressDialog!!.isShowing()) {
                this.progressDialog?.dismiss()
            }
            // Child 1 is the second pen, the same default pen that onCreate and the layout switch
            // select.
            this.onClick(this.penContainer?.getChildAt(1))
            tipShowing = PrefUtil.getBoolean(this, "showTipLottie", true)
            if (tipShowing && !PrefUtil.getBoolean(this, "show_tutorial", true)) {
                handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 3000L)
            }
        }
    }

    override fun onVipStickerLocked() {
        SubDialog(this).setListener(this).show()
    }

    /**
     * When saved, leaves to MainActivity if incoming flag 16 is set, else finishes. Otherwise it
     * starts one save with action 4, whose posted exitAfterSave calls back here with saved now
     * true.
     */
    public override fun onBackPressed() {
        if (saved) {
            if (this.hasSendFlag(16)) {
                launchSingleActivity(MainActivity::class.java, false)
            } else {
                finish()
            }
        } else {
            if (!processing) {
                processing = true
                saveWork(4)
            }
        }
    }

    /**
     * Single click dispatcher for toolbar buttons and pens. Clicks are dropped while processing is
     * true, and a null view, for example a missing pen child, is ignored.
     */
    override fun onClick(view: View?) {
        if (processing) {
            return
        }
        if (view == null) {
            return
        }
        when (view.getId()) {
            R.id.top_back -> onBackPressed()
            R.id.top_done -> {
                // Set before branching, so a second tap on done is ignored while the save or share
                // runs.
                processing = true
                // An already saved work goes straight to sharing; otherwise a save with action 5
                // shares when it finishes.
                if (saved && work != null) {
                    launchActivity(ShareActivity::class.java)
                    releaseMemory()
                    finish()
                } else {
                    saveWork(5)
                }
            }

            R.id.top_redo -> {
                // The painting view's redo status sets the buttons: 1 disables redo, 2 disables
                // redo and enables undo, 3 enables undo; any other value leaves them unchanged.
                val redoStatus: Int? = paintingView?.redo()
                when (redoStatus) {
                    1 -> redoButton?.setEnabled(false)
                    2 -> {
                        redoButton?.setEnabled(false)
                        undoButton?.setEnabled(true)
                    }
                    3 -> undoButton?.setEnabled(true)
                }
            }

            R.id.top_undo -> {
                val undoStatus: Int? = paintingView?.undo()
                // Mirror of redo: 1 disables undo, 2 disables undo and enables redo, 3 enables
                // redo.
                when (undoStatus) {
                    1 -> undoButton?.setEnabled(false)
                    2 -> {
                        undoButton?.setEnabled(false)
                        redoButton?.setEnabled(true)
                    }
                    3 -> redoButton?.setEnabled(true)
                }
            }

            R.id.top_skip_mode -> {
                if (tipPopup != null && tipPopup!!.isShowing()) {
                    tipPopup?.dismiss()
                }
                // The button stays disabled until AnimationEndListener re-enables it; selected
                // means the coloring layout, so its negation picks the other layout.
                view.setEnabled(false)
                this.switchPenMode(!view.isSelected())
                // The Lottie hint is hidden during the switch and rescheduled 3 s later.
                handler?.removeMessages(MSG_UPDATE_TIP)
                val lottieView: LottieAnimationView =
                    findViewById<LottieAnimationView>(R.id.lottie_view)!!
                if (lottieView.isAnimating()) lottieView.cancelAnimation()
                findViewById<CardView>(R.id.lottie_tip)!!.setVisibility(View.GONE)
                handler?.sendEmptyMessageDelayed(MSG_UPDATE_TIP, 3000L)
            }

            R.id.top_area_ctrl -> {
                // Toggles area selection, stores it for the next start, applies it to the painting
                // view and shows the matching tip.
                val nextStatus: Boolean = !view.isSelected()
                view.setSelected(nextStatus)
                PrefUtil.putBoolean(this, "area_ctrl", nextStatus)
                this.paintingView?.setAreaSelect(nextStatus)
                showAreaTip(nextStatus)
            }

            R.id.skip -> {
                // Skip hides itself and makes the painting view finish the SVG animation.
                view.setVisibility(View.INVISIBLE)
                paintingView?.finishSvgAnimation()
            }

            R.id.next -> {
                // Next hides itself, shows skip again and prepares the SVG playback again.
                view.setVisibility(View.INVISIBLE)
                skipButton?.setVisibility(View.VISIBLE)
                paintingView?.prepareSvgPlayback()
            }

            else -> {
                // Only a click on an unselected pen acts. Every other selected pen is deselected
                // with animation, then this pen becomes selectedPen and drives the brush and list
                // through selectPen.
                if (view is PenView) {
                    if (!view.isSelected()) {
                        val selectedPos: Int? = this.penContainer?.indexOfChild(view)
                        val count: Int =
                            this.penContainer?.getChildCount() ?: 1
                        for (i in 0 until count) {
                            if (selectedPos == i) continue
                            val child: View? = this.penContainer?.getChildAt(i)
                            if (child != null && child.isSelected()) {
                                (child as PenView).setSelectedAnimated(false)
                            }
                        }
                        selectedPen = view
                        selectPen(view)
                        view.setSelectedAnimated(true)
                        val penEnum: PenEnum? = selectedPen?.mPenEnum
                        // Both gesture line pens show the ruler tutorial once, hide the Lottie
                        // hint and return, so the Wand check below is skipped.
                        if (penEnum === PenEnum.GestureLine || penEnum === PenEnum.GlowGestureLine) {
                            if (PrefUtil.getBoolean(this, "show_ruler_tutorial", true)) {
                                tutorialDialog = TutorialDialog(this)
                                tutorialDialog!!.showStep(3)
                                    ?.withDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                                        this@DrawActivity.onRulerTutorialDismiss(
                                            dialog
                                        )
                                    })
                                    ?.show()
                                handler?.removeMessages(MSG_UPDATE_TIP)
                                val lottieView: LottieAnimationView =
                                    findViewById<LottieAnimationView>(R.id.lottie_view)!!
                                if (lottieView.isAnimating()) lottieView.cancelAnimation()
                                findViewById<CardView>(R.id.lottie_tip)!!.setVisibility(View.GONE)
                                PrefUtil.putBoolean(this, "show_ruler_tutorial", false)
                                return
                            }
                        }
                        // The Wand pen shows the sticker tutorial once and hides the Lottie hint.
                        if (selectedPen?.mPenEnum === PenEnum.Wand && PrefUtil.getBoolean(
                                this,
                                "show_sticker_tutorial",
                                true
                            )
                        ) {
                            tutorialDialog = TutorialDialog(this)
                            tutorialDialog!!.showStep(4)
                                ?.withDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                                    this@DrawActivity.onStickerTutorialDismiss(
                                        dialog
                                    )
                                })
                                ?.show()
                            handler?.removeMessages(MSG_UPDATE_TIP)
                            val lottieView: LottieAnimationView =
                                findViewById<LottieAnimationView>(R.id.lottie_view)!!
                            if (lottieView.isAnimating()) lottieView.cancelAnimation()
                            findViewById<CardView>(R.id.lottie_tip)!!.setVisibility(View.GONE)
                            PrefUtil.putBoolean(this, "show_sticker_tutorial", false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the theme is set before setContentView, bindViews runs after it, and
     * handler is created only after the first pen selection. Missing data finishes the activity
     * before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picture: Picture?
        val workId: Long = this.getIncomingLong("wid") ?: -1
        // With no incoming work id this is a new drawing: the picture id defaults to 1 and the
        // mode comes from the extras. Otherwise the work is loaded, mode 1 follows its dark flag,
        // and its picture id is used.
        if (workId == -1L) {
            val pictureId: Long = this.getIncomingLong("pid") ?: 1
            val incomingMode: Int? = this.getIncomingInt("mode")
            mode = incomingMode ?: 0
            picture = PictureRepository().load(pictureId)
        } else {
            work = WorkRepository().findWorkById(workId)
            mode = if (work != null && work!!.isDark()) 1 else 0
            picture = work?.let { PictureRepository().load(it.getPictureId()) }
        }
        if (picture == null) {
            finish()
            return
        }
        this.picture = picture
        // On API 23 and above the dark mode draws its own status bar color, and the light mode
        // uses dark status bar icons.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mode == 1) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.setStatusBarColor(-0xe0e0e1)
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
        setTheme(if (mode == 1) R.style.DrawDarkTheme else R.style.DrawLightTheme)
        setContentView(R.layout.activity_draw)
        bindViews()
        // The bottom banner is shown only when neither VIP nor AppSettings.adsEnabled is on; its
        // height comes from the ad SDK.
        if (!BillingManager.isVipEnabled() && !AppSettings.adsEnabled) {
            BannerAd.showBottomBanner(findViewById<ViewGroup>(R.id.ad_banner_bg)!!)
            bannerShown = true
            val bannerLayout: FrameLayout = findViewById<FrameLayout>(R.id.ad_banner_bg)!!
            bannerLayout.setVisibility(View.VISIBLE)
            (bannerLayout.getLayoutParams() as LinearLayout.LayoutParams).height =
                AdSdk.builder.measureBannerHeight(this)
        }
        // A picture that is not ready has its state and strokes cleared and saved, and the caller
        // receives its id with flag 1024.
        if (!picture.isReady) {
            picture.resetState()
            picture.clearStrokes()
            PictureRepository().update(picture)
            this.addSendLongExtra("pid", picture.id.toLong(), true)
            this.addSendFlag(1024, true)
        }
        paintingView?.setPaintingListener(this)
        paintingView?.setData(picture, work, mode)
        // Starting positions: the line layout position is 0, or -1 in mode 1, and the coloring
        // layout starts at -1.
        coloringIndex = 0
        lineIndex = -1
        val lineMode: Boolean
        // A new work uses the line layout unless mode is 2; a saved work uses it unless it is in
        // coloring mode.
        lineMode = if (work == null) mode != 2 else !work!!.isColoringMode()
        if (lineMode) {
            areaCtrlButton?.setVisibility(View.INVISIBLE)
            skipModeButton?.setVisibility(View.INVISIBLE)
            skipModeButton?.setSelected(false)
            colorsArray = ColorRepository().getColorsByType(ColorRepository.lineColorsKey())
            if (mode == 1) coloringIndex = -1
            // In the line layout, done stays disabled until onGuideFinished or a switch to
            // coloring enables it.
            doneButton?.setEnabled(false)
            loadPenLayout(R.attr.linePens)
        } else {
            skipModeButton?.setSelected(true)
            colorsArray = ColorRepository().getColorsByType(ColorRepository.coloringColorsKey())
            // In the coloring layout, done starts enabled only when an existing work is being
            // edited.
            doneButton?.setEnabled(work != null)
            loadPenLayout(R.attr.coloringPens)
        }

        colorAdapter = ColorAdapter(this, colorsArray!!, this)
        // Area control is visible only in the coloring layout, so that layout restores lineIndex
        // and the line layout restores coloringIndex.
        val index: Int =
            (if (areaCtrlButton != null && areaCtrlButton!!.getVisibility() == View.VISIBLE) lineIndex else coloringIndex)
        colorAdapter?.select(index == -1, index)
        colorRecycler?.setLayoutManager(LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
        // Selects the second pen. Handler is still null here, so nothing this call triggers can
        // post yet.
        this.onClick(penContainer?.getChildAt(1))
        // The painting view follows the area control state restored in bindViews.
        paintingView?.setAreaSelect(areaCtrlButton != null && areaCtrlButton!!.isSelected())
        handler = Handler(Looper.getMainLooper(), this)
        val colorMode: Boolean
        // Same expression as lineMode, so colorMode is true exactly when the line layout was
        // loaded; it decides whether SVG playback starts.
        colorMode = if (work == null) mode != 2 else !work!!.isColoringMode()
        // The Lottie hint is armed only in the coloring layout and only while its preference is
        // still on.
        if (!colorMode && PrefUtil.getBoolean(
                this,
                "showTipLottie",
                true
            )
        ) {
            tipShowing = true
        }

        // The painting view's parent must be a ScaleChildFrameLayout; it reports picked colors
        // back here.
        val view: ScaleChildFrameLayout =
            paintingView?.getParent() as ScaleChildFrameLayout
        view.setExtractionColorListener(this)

        var showedTutorial: Boolean = false
        // The first tutorial appears only in the coloring layout, where the switch button is
        // selected, and only until it has been seen.
        if (PrefUtil.getBoolean(this, "show_tutorial", true)
            && skipModeButton != null && skipModeButton!!.isSelected()
        ) {
            tutorialDialog = TutorialDialog(this)
            tutorialDialog!!.showStep(1)
                ?.withDismissListener(DialogInterface.OnDismissListener { d: DialogInterface? ->
                    onTutorialDismiss(
                        colorMode
                    )
                })
                ?.show()
            showedTutorial = true
        }
        // Without a tutorial and without incoming flag 16, an interstitial may show. If it shows,
        // onCreate returns here, and the ad callback starts SVG playback 1.5 s later when
        // interstitialPending is true.
        if (!showedTutorial && !hasSendFlag(16) &&
            Interstitial.PAGE_SWITCH.showAd(this, true) { _: Boolean ->
                if (interstitialPending) {
                    handler?.postDelayed(Runnable {
                        paintingView?.prepareSvgPlayback()
                        skipButton?.setVisibility(View.VISIBLE)
                    }, 1500L)
                }
                interstitialPending = false
            }
        ) {
            // Assigned after showAd returns, so a callback that arrives later sees whether the
            // line layout is active.
            interstitialPending = colorMode
            return
        }
        // With no tutorial and no ad, the line layout starts SVG playback after 1.5 s.
        if (colorMode) {
            handler?.postDelayed(Runnable { this.showSkipTipDelayed() }, 1500L)
        }
    }

    /**
     * Clears every pending handler message and runnable so delayed tips and playback do not run
     * after destroy. It also closes all three popups and resets the static sticker selection to 0
     * for the next screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
        tipPopup?.dismiss()
        colorTipPopup?.dismiss()
        areaTipPopup?.dismiss()
        ChartletAdapter.selected = 0
        val lottieView: LottieAnimationView? = findViewById<LottieAnimationView>(R.id.lottie_view)
        if (lottieView?.isAnimating() == true) lottieView.cancelAnimation()
        this.releaseMemory()
        // Only a banner shown in onCreate is hidden.
        if (bannerShown) {
            BannerAd.hideBanner(findViewById<ViewGroup>(R.id.draw_root)!!)
        }
    }

    /**
     * Shows a StartApp ad on every pause and adds this foreground stretch to accumulatedTime for
     * the rating check.
     */
    protected override fun onPause() {
        super.onPause()
        StartAppAd.showAd(this)
        MobclickAgent.onPause(this)
        this.accumulatedTime += System.currentTimeMillis() - this.resumeTime
    }

    /**
     * Returning to the screen clears the busy guard, so a flow that left the activity does not
     * block clicks, and starts a new timing stretch.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        this.processing = false
        this.resumeTime = System.currentTimeMillis()
    }

    /**
     * Shows a palette hint above the bottom toolbar for 2 s, with an inline icon inside the text.
     * While one is still showing, nothing new is created.
     */
    override fun onShowPaletteTip() {
        if (colorTipPopup != null && colorTipPopup!!.isShowing()) {
            return
        }
        val view: TextView = TextView(this)
        val text: String = getString(R.string.draw_color_panel_1)
        val content: String = text + "(icon)" + getString(R.string.draw_color_panel_2)
        val ss: SpannableString = SpannableString(content)
        val drawable: Drawable = getResources().getDrawable(R.drawable.color_selected)
        drawable.setColorFilter(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP))
        val size: Int = getResources().getDimensionPixelSize(R.dimen.dimen_14dp)

        drawable.setBounds(0, 0, size, size)
        // Replace the "(icon)" placeholder with the drawable
        ss.setSpan(ImageSpan(drawable), text.length, text.length + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        view.setText(ss)
        view.setGravity(17)
        val dimen: Int = getResources().getDimensionPixelSize(R.dimen.dimen_18dp)
        view.setPadding(dimen, 0, dimen, 0)
        view.setBackgroundResource(R.drawable.pop_tip_bg)
        view.measure(0, 0)
        val height: Int = dimen * 2
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(-2, height)
        view.setLayoutParams(layoutParams)
        colorTipPopup = PopupWindow(view, -2, height)
        colorTipPopup!!.setOutsideTouchable(false)
        colorTipPopup?.setBackgroundDrawable(null)
        val statusBarHeight: Int =
            if (Build.VERSION.SDK_INT >= 23) StatusBarUtil.getStatusBarHeight(this) else 0
        val anchor: View = findViewById<View>(R.id.bottom_tool)!!
        val x: Int = (resources.getDisplayMetrics().widthPixels - view.getMeasuredWidth()) / 2
        // Places the tip above the bottom toolbar: its top inside the parent, plus the status bar,
        // minus the popup height, 10dp and 36dp.
        val y: Int =
            (anchor.getTop() + (anchor.getParent() as View).getTop() + statusBarHeight - height - resources.getDimensionPixelSize(
                R.dimen.dimen_10dp
            ) - resources.getDimensionPixelSize(R.dimen.dimen_36dp))
        colorTipPopup?.showAtLocation(anchor, 51, x, y)
        handler?.postDelayed(Runnable { this.dismissColorTip() }, 2000L)
    }

    /**
     * Any sticker change counts as unsaved work.
     */
    override fun onStickersChanged() {
        this.saved = false
    }

    /**
     * Palette taps update the selected pen's icon and the brush together.
     */
    override fun onColorSelected(color: Int) {
        selectedPen?.setColor(color)
        paintingView?.setColor(color, false)
    }

    /**
     * The rainbow entry uses the same color 0 with the rainbow flag as selectPen.
     */
    override fun onRainbowSelected() {
        selectedPen?.setColorful()
        paintingView?.setColor(0, true)
    }

    /**
     * While a guided step is on screen, the skip button is hidden.
     */
    override fun onGuideStepShown() {
        skipButton?.setVisibility(View.INVISIBLE)
    }

    /**
     * A finished guided stroke shows the next button, which replays the SVG playback.
     */
    override fun onGuidedStrokeDone() {
        nextButton?.setVisibility(View.VISIBLE)
    }

    /**
     * End listener for the single-phase slides in swapAdapterAnimated; it holds the target adapter
     * and acts only when there is none.
     */
    private class AdapterResetListener(newAdapter: RecyclerView.Adapter<*>?, activity: DrawActivity) :
        EmptyAnimatorListener() {
        private val newAdapter: RecyclerView.Adapter<*>?
        private val activity: DrawActivity

        init {
            this.newAdapter = newAdapter
            this.activity = activity
        }

        override fun onAnimationEnd(animation: Animator) {
            // The list was slid out without a replacement: hide it
            if (this.newAdapter == null) {
                activity.colorRecycler?.setVisibility(View.GONE)
                activity.colorRecycler?.setAdapter(null)
                activity.bottomShadow?.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * End listener for the slide-back phase of switchPenMode: resets the bars, re-enables the
     * layout switch, reopens painting touch and, when entering coloring, shows the first tutorial
     * once.
     */
    private class AnimationEndListener(
        headerView: View,
        shadowView: View,
        targetColor: Boolean,
        activity: DrawActivity
    ) :
        EmptyAnimatorListener() {
        private val headerView: View
        private val shadowView: View
        private val targetColor: Boolean
        private val activity: DrawActivity

        init {
            this.headerView = headerView
            this.shadowView = shadowView
            this.targetColor = targetColor
            this.activity = activity
        }

        override fun onAnimationEnd(animation: Animator) {
            // Header and shadow are reset to exactly 0, whatever the last animation frame left.
            this.headerView.setTranslationY(0f)
            this.shadowView.setTranslationY(0f)
            activity.skipModeButton?.setEnabled(true)
            activity.paintingView?.closeTouch = false
            // Entering the coloring layout shows its tutorial once; either way pen #2 is selected.
            if (targetColor && PrefUtil.getBoolean(activity, "show_tutorial", true)) {
                activity.tutorialDialog = TutorialDialog(activity)
                activity.tutorialDialog?.showStep(1)?.withDismissListener { activity.onTutorialDismiss(false) }?.show()
            }
            activity.onClick(activity.penContainer?.getChildAt(1))
        }
    }

    /**
     * Moves the top bars up by upOffset times the value, and the pen row down by downOffset times
     * it; the list moves only while visible. Above 1 only the bars move, back by (2 − value); for
     * example, with upOffset 100 the header is at −90 when the value is 1.1.
     */
    private class OffsetUpdateListener(headerView: View, shadowView: View, containerView: View, activity: DrawActivity) :
        ValueAnimator.AnimatorUpdateListener {
        private val headerView: View
        private val shadowView: View
        private val penContainer: View
        private var downOffset: Int = 0
        private var upOffset: Int = 0

        private val activity: DrawActivity

        init {
            this.headerView = headerView
            this.shadowView = shadowView
            this.penContainer = containerView
            this.activity = activity
        }

        fun setDownOffset(value: Int) {
            this.downOffset = value
        }

        fun setUpOffset(value: Int) {
            this.upOffset = value
        }

        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val fraction: Float = valueAnimator.getAnimatedValue() as Float
            if (fraction <= 1.0f) {
                this.headerView.setTranslationY(-this.upOffset * fraction)
                this.shadowView.setTranslationY(-this.upOffset * fraction)
                // A hidden list is not moved, so its translation stays where swapAdapterAnimated
                // left it.
                if (activity.colorRecycler?.getVisibility() == View.VISIBLE) {
                    activity.colorRecycler?.setTranslationY(this.downOffset * fraction)
                }
                this.penContainer.setTranslationY(this.downOffset * fraction)
            } else {
                this.headerView.setTranslationY(-this.upOffset * (2.0f - fraction))
                this.shadowView.setTranslationY(-this.upOffset * (2.0f - fraction))
            }
        }
    }

    companion object {
        /**
         * The only message sent to handler; handleMessage does not check what, and onDestroy
         * clears it with every other pending message.
         */
        private const val MSG_UPDATE_TIP: Int = 1001
    }
}
