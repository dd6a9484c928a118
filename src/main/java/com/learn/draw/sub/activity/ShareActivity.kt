/*
 * Shows a replay of a saved drawing and lets the user save it to the gallery or share it, either
 * as a PNG built off the main thread or as an MP4 rendered by VideoExporter. A click on one of the
 * three share buttons sets shareType and, when saving, checks write permission. It then opens
 * ShareChooseDialog if the encoder is supported, or goes straight to the image. The dialog calls
 * onDialogAction, which starts saveImage on a worker thread or startVideoExport, whose progress
 * and end come back through onProgress, onComplete and onCancelled. The dialogs report show and
 * dismiss to onShow and onDismiss, which fade one shared mask view in and out, and onClick ignores
 * all clicks while that mask is visible.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.billing.BillingManager
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.util.MainHandler
import com.ixtafen.util.MediaStoreUtil
import com.ixtafen.util.PermissionsUtil
import com.ixtafen.util.SnackbarUtil
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.ViewSize
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ShareHelper
import com.learn.draw.sub.data.ChartletData
import com.learn.draw.sub.dialog.GenerateVideoDialog
import com.learn.draw.sub.dialog.ShareChooseDialog
import com.learn.draw.sub.dialog.ShareResultDialog
import com.learn.draw.sub.export.VideoExporter
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.view.PlayView
import com.learn.draw.sub.widget.ChartletDataEnum
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent

import java.io.File
import java.util.Random

import kotlin.math.sqrt

class ShareActivity : TransmitActivity(), View.OnClickListener, DialogActionListener, VideoExporter.ExportListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * The work loaded in onCreate by id; it is null when no work matches, and the export and image
     * paths force-unwrap it.
     */
    private var work: Work? = null
    private var playView: PlayView? = null
    /**
     * The video progress dialog while an export runs; null otherwise, so later callbacks that use
     * it with ?. do nothing.
     */
    private var progressDialog: GenerateVideoDialog? = null
    /**
     * Absolute path of the MP4 in the cache, set before export so onComplete and shareVideoFile
     * can find the file.
     */
    private var videoPath: String? = null
    /**
     * Taken from work.isDark in onCreate; it only decides which tracking event a share click
     * sends.
     */
    private var premium = false
    /**
     * Dims the screen behind the dialogs; while it is VISIBLE, onClick returns at once.
     */
    private var mask: View? = null
    // 1: save to gallery, 2: Instagram, 3: more
    private var shareType = 3
    /**
     * When false, the next onDismiss leaves the mask showing and sets this back to true, so
     * exactly one dismiss skips the fade-out and the next dialog reuses the visible mask.
     */
    private var animateOnDismiss = true

    /**
     * A cached MP4 named after the work is reused by calling onComplete directly and returning its
     * result; otherwise it shows the progress dialog, pauses the replay and starts the export,
     * returning true.
     */
    private fun startVideoExport(): Boolean {
        val dir = File(cacheDir, "video")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val file = File(dir, "${work!!.name}.mp4")
        videoPath = file.absolutePath
        if (file.exists()) {
            return onComplete()
        }

        progressDialog = GenerateVideoDialog(this)
        progressDialog?.withShowListener(this)
        progressDialog?.show()

        val exporter = VideoExporter(this)

        exporter.setFillMap(playView?.areaHelper)
        exporter.loadProject(work!!.id)
        exporter.setListener(this)
        // Replay is paused for the export; the dismiss listener below restarts it.
        playView?.stopPlaying()
        exporter.exportVideo(file.absolutePath)
        // Any dismiss of the progress dialog, whether the user's, onComplete's or onCancelled's,
        // cancels the exporter, restarts the replay and runs onDismiss for the mask; clearing the
        // listener keeps this from repeating on a later dismiss.
        progressDialog?.setOnDismissListener {
            exporter.cancel()
            playView?.startPlaying()
            progressDialog?.setOnDismissListener(null)
            onDismiss(null)
        }
        return true
    }

    /**
     * Runs on a worker thread for shareType 1: it copies the MP4 into the gallery, then on the
     * main thread closes the progress dialog with animateOnDismiss false, so the mask stays up for
     * the result dialog that follows.
     */
    private fun shareVideoFile(activity: ShareActivity) {
        BitmapSaver.saveToGallery(activity, videoPath, true, "video/mp4")
        MainHandler.runOnMain {
            val dialog = progressDialog
            if (dialog != null && dialog.isShowing) {
                animateOnDismiss = false
                dialog.dismiss()
            }
            progressDialog = null
            ShareResultDialog(activity).withShowListener(activity).withDismissListener(activity).show()
        }
    }

    /**
     * Makes the play view a square of screen width minus 30dp, shrunk when the space left under
     * the toolbar and share row would be below 50dp. At density 3 on a 1080x2000 screen with
     * toolbar 168 and share row 600, the side is 990 and 242 is left, which is enough. With a
     * share row of 900 the side becomes 2000-900-168-150 = 782.
     */
    private fun adjustPlayViewSize() {
        val playView = findViewById<View>(R.id.play_view)
        val toolBar = findViewById<View>(R.id.tool_bar)
        val shareArea = findViewById<View>(R.id.share_linear)

        // A 0 measure spec is UNSPECIFIED, which gives measured heights before the first layout
        // pass.
        toolBar.measure(0, 0)
        shareArea.measure(0, 0)

        val height = resources.displayMetrics.heightPixels
        var width = resources.displayMetrics.widthPixels

        width -= resources.getDimensionPixelSize(R.dimen.dimen_30dp)

        val otherHeight = shareArea.measuredHeight + toolBar.measuredHeight + width
        val minOther = resources.getDimensionPixelSize(R.dimen.dimen_50dp)

        val diff = height - otherHeight
        if (diff < minOther) {
            width = height - shareArea.measuredHeight - toolBar.measuredHeight - minOther
        }
        playView.layoutParams.width = width
        playView.layoutParams.height = width
    }

    /**
     * saveImage decodes bitmaps and writes files, so it runs on the thread pool and posts its UI
     * work back to MainHandler.
     */
    private fun saveImageAsync() {
        val activity = this
        ThreadPools.execute {
            saveImage(activity)
        }
    }

    /**
     * Draws a square PNG of ViewSize.getViewWidth() pixels: the background colour, the colour
     * layer stretched to fit, the line layer, stickers and, for non-VIP users, a watermark. It
     * writes the PNG to a timestamp-named cache file, then saves it to the gallery for shareType 1
     * or hands it to ShareHelper.
     */
    private fun saveImage(activity: ShareActivity) {
        val file = File(cacheDir, "images")
        if (!file.exists()) {
            file.mkdir()
        }
        val saveFile = File(file, "${System.currentTimeMillis()}.png")
        val size = ViewSize.getViewWidth()
        val bitmap =
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val backgroundColor = if (activity.work?.isDark == true) {
            Color.BLACK
        } else {
            Color.WHITE
        }

        canvas.drawColor(backgroundColor)

        // The colour layer is optional; a missing path or a failed decode gives null and the layer
        // is skipped.
        val colorBitmap = if (activity.work!!.colorPath != null) {
            BitmapFactory.decodeFile(
                activity.work!!.colorPath
            )
        } else null
        if (colorBitmap != null) {
            val srcRect =
                Rect(0, 0, colorBitmap.width, colorBitmap.height)
            val dstRect = Rect(0, 0, size, size)
            canvas.drawFilter = PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            )
            canvas.drawBitmap(colorBitmap, srcRect, dstRect, null)
        }

        // Unlike the colour layer, the line layer is drawn unscaled at the top-left corner.
        canvas.drawBitmap(
            BitmapFactory.decodeFile(
                activity.work!!.linePath
            ), 0f, 0f, null
        )

        // Each chartlet is stamped centred on its x,y; an index that ChartletDataEnum cannot
        // resolve is skipped.
        val chartlets: ArrayList<ChartletData> = activity.work!!.chartlets
        if (chartlets.size > 0) {
            val count = chartlets.size
            for (i in 0 until count) {
                val resId = ChartletDataEnum.findResId(chartlets[i].resIndex) ?: continue
                val bitmapItem = BitmapFactory.decodeResource(activity.resources, resId)
                val time = chartlets[i].time
                val x = chartlets[i].x
                val y = chartlets[i].y
                // Seeding a fresh Random with the chartlet's time gives the same scale on every
                // export, twice a value in the range 0.4 to 1.0, as in the replay and the drawing.
                val scale = (Random(time.toLong()).nextFloat() * 0.6f + 0.4f) * 2
                // square large enough to hold the sticker at any rotation
                val longSize = (scale * sqrt(
                    (bitmapItem.width * bitmapItem.width + bitmapItem.height * bitmapItem.height).toDouble()
                )).toInt()
                // The side is the scaled diagonal: a 100x100 sticker with scale 1.2 gives 1.2 *
                // 141.4, truncated to 169.
                val longBitmap = Bitmap.createBitmap(longSize, longSize, Bitmap.Config.ARGB_8888)
                val c = Canvas(longBitmap)
                c.drawFilter = PaintFlagsDrawFilter(
                    0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                )
                c.save()
                // A second Random with the same seed makes the angle repeatable too; nextInt(120)
                // - 60 gives -60 to 59 degrees about the square's centre.
                c.rotate(
                    Random(time.toLong()).nextInt(120) - 60f,
                    longBitmap.width / 2f,
                    longBitmap.height / 2f
                )
                c.scale(
                    scale,
                    scale,
                    longBitmap.width / 2f,
                    longBitmap.height / 2f
                )
                // The translate centres the unscaled sticker in the square; the canvas scale and
                // rotation, both about that centre, then act on it.
                val matrix = Matrix()

                matrix.setTranslate(
                    (longBitmap.width - bitmapItem.width) / 2f,
                    (longBitmap.height - bitmapItem.height) / 2f
                )
                val paint = Paint()
                paint.isAntiAlias = true
                c.drawBitmap(bitmapItem, matrix, paint)
                c.restore()
                // Subtracting half the square's side puts the sticker's centre on the chartlet
                // point.
                canvas.drawBitmap(
                    longBitmap,
                    x - longBitmap.width / 2,
                    y - longBitmap.height / 2,
                    null
                )
            }
        }

        // The watermark sits in the bottom-right corner, inset by 6dp on both axes.
        if (!BillingManager.isVipEnabled()) {
            val watermark =
                BitmapFactory.decodeResource(activity.resources, R.drawable.ic_watermaker)
            val padding = activity.resources.getDimensionPixelSize(R.dimen.dimen_6dp)
            canvas.drawBitmap(
                watermark,
                (canvas.width - watermark.width - padding).toFloat(),
                (canvas.height - watermark.height - padding).toFloat(),
                null
            )
        }

        BitmapSaver.saveBitmap(bitmap, saveFile)

        // If saveBitmap left no cache file, the in-memory bitmap is written to the media store
        // instead of the file; either way the result dialog opens on the main thread.
        if (activity.shareType == 1) {
            if (!saveFile.exists()) {
                val name = File(saveFile.absolutePath).name
                MediaStoreUtil.saveBitmap(
                    activity,
                    bitmap,
                    "DrawAI",
                    name,
                    "image/png"
                )
            } else {
                val name = File(saveFile.absolutePath).name
                MediaStoreUtil.saveFile(
                    activity,
                    saveFile.absolutePath,
                    "DrawAI",
                    name,
                    "image/png"
                )
            }
            MainHandler.runOnMain {
                ShareResultDialog(activity).withShowListener(activity).withDismissListener(activity).show()
            }
        } else {
            // Instagram and other targets get the cache file path from ShareHelper on the main
            // thread.
            MainHandler.runOnMain {
                ShareHelper.shareToDefault(
                    activity.shareType,
                    activity,
                    saveFile.absolutePath, null
                )
            }
        }
    }

    // 19: export video, 20: save image
    override fun onDialogAction(index: Int): Boolean {
        // For a gallery save, or an export that really started, the mask is kept for the next
        // dialog rather than faded out when ShareChooseDialog closes. Returning true always
        // reports the action as handled.
        when (index) {
            20 -> {
                if (shareType == 1) {
                    animateOnDismiss = false
                }
                saveImageAsync()
            }

            19 -> if (startVideoExport()) {
                animateOnDismiss = false
            }
        }
        return true
    }

    /**
     * Called by the exporter when it finishes and directly by startVideoExport on a cache hit, in
     * which case progressDialog is null. For shareType 1 it hands off to shareVideoFile and
     * returns true, leaving the dialog open. Otherwise it shares the video and dismisses the
     * dialog, whose listener then cancels the exporter and restarts replay, and it returns false.
     */
    override fun onComplete(): Boolean {
        progressDialog?.setProgress(1000)
        if (shareType == 1) {
            val activity = this
            ThreadPools.execute {
                shareVideoFile(activity)
            }
            return true
        }
        ShareHelper.shareWithCheck(
            shareType,
            this,
            null,
            videoPath, null
        )
        progressDialog?.dismiss()
        progressDialog = null
        return false
    }

    override fun onBackPressed() {
        // The replay is released and the exit animation set before the activity finishes or
        // navigates.
        playView?.release()
        System.gc()
        setOutAnimations(0, R.anim.activity_bottom_out)
        // With flag 8 this activity just finishes. Otherwise it sets AppSettings.skipNextPopup and
        // navigates to MainActivity.
        if (hasSendFlag(8)) {
            finish()
        } else {
            AppSettings.setSkipNextPopup(true)
            launchSingleActivity(MainActivity::class.java)
        }
    }

    /**
     * The mask check drops taps that reach the page while a dialog or its fade is on screen.
     */
    override fun onClick(v: View?) {
        if (mask?.visibility == View.VISIBLE) {
            return
        }
        when (v?.id) {
            R.id.back -> onBackPressed()
            R.id.home -> {
                // Flag 8 also sends a broadcast with visible=true before MainActivity is launched.
                if (hasSendFlag(8)) {
                    val intent = Intent()
                    intent.action = "com.draw_ai.translate_animator_action"
                    intent.putExtra("visible", true)
                    sendBroadcast(intent)
                }
                launchSingleActivity(MainActivity::class.java)
                AppSettings.setSkipNextPopup(true)
            }
            R.id.share_more,
            R.id.share_instagram,
            R.id.share_download -> {
                // Sets shareType to 1 for download, 2 for Instagram and 3 for more, sending
                // tracking events; premium picks which of two events Instagram and more send.
                shareType = when (v!!.id) {
                    R.id.share_download -> {
                        Adjust.trackEvent(AdjustEvent("mk0o2p"))
                        1
                    }
                    R.id.share_instagram -> {
                        Adjust.trackEvent(AdjustEvent("lp7a42"))
                        if (premium) {
                            Adjust.trackEvent(AdjustEvent("d0vopo"))
                        } else {
                            Adjust.trackEvent(AdjustEvent("1nolff"))
                        }
                        2
                    }
                    else -> {
                        if (premium) {
                            Adjust.trackEvent(AdjustEvent("d0vopo"))
                        } else {
                            Adjust.trackEvent(AdjustEvent("1nolff"))
                        }
                        3
                    }
                }
                if (shareType == 1) {
                    // A result of 1 stops here, and onRequestPermissionsResult continues the same
                    // flow when PermissionsUtil.onRequestResult returns 1. A result of 2 shows the
                    // write-permission snackbar.
                    val result = PermissionsUtil.checkWritePermission(this)
                    if (result == 1) {
                        return
                    } else if (result == 2) {
                        val rootView = findViewById<View>(R.id.content)
                        SnackbarUtil.showSnackbar(
                            this,
                            rootView,
                            R.string.permission_write
                        )
                        return
                    }
                }
                // Without a supported encoder there is no video option, so the image is saved or
                // shared at once with no choice dialog.
                if (VideoExporter.isEncoderSupported(this)) {
                    ShareChooseDialog(this).setListener(this).withShowListener(this).withDismissListener(this).show()
                } else {
                    saveImageAsync()
                }
            }
            // Tapping the replay plays it again.
            R.id.play_view -> playView?.startPlaying()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A light status bar needs API 23 or higher.
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_share)

        adjustPlayViewSize()

        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.home).setOnClickListener(this)
        findViewById<View>(R.id.share_download).setOnClickListener(this)
        findViewById<View>(R.id.share_instagram).setOnClickListener(this)
        findViewById<View>(R.id.share_more).setOnClickListener(this)

        mask = findViewById(R.id.mask)

        playView = findViewById(R.id.play_view)
        playView?.setOnClickListener(this)

        // A missing id becomes 0; flag 128 hides the home button.
        val workId = getIncomingLong("wid") ?: 0L
        if (hasSendFlag(128)) {
            findViewById<View>(R.id.home).visibility = View.GONE
        }

        work = WorkRepository().findWorkById(workId)
        premium = work?.isDark ?: false
        // If playView is null, onCreate returns before the record check; a record that fails to
        // load leaves the page through onBackPressed.
        val recordLoaded = playView?.loadRecord(workId) ?: return
        if (!recordLoaded) {
            onBackPressed()
            return
        }

    }

    /**
     * Stops the replay when the window detaches so it does not keep drawing.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playView?.stopPlaying()
    }

    /**
     * Fades the mask out and hides it at the end only when the fade is allowed and the mask is
     * showing. A suppressed dismiss instead re-arms the flag, leaving the mask VISIBLE so the next
     * dialog's onShow does not fade it in again.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        if (animateOnDismiss && mask?.visibility == View.VISIBLE) {
            val mask = mask!!
            mask.alpha = 1f
            val animator = ObjectAnimator.ofFloat(mask, "alpha", 1f, 0f)
            animator.addListener(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    val mask = this@ShareActivity.mask
                    mask?.visibility = View.GONE
                }
            })
            animator.start()
        } else {
            animateOnDismiss = true
        }
    }

    /**
     * Shows an ad and reports the pause to analytics each time the activity pauses.
     */
    override fun onPause() {
        super.onPause()
        StartAppAd.showAd(this)
        MobclickAgent.onPause(this)
    }

    /**
     * A result of 1 resumes the share flow that onClick stopped; 2 shows the same snackbar; other
     * codes go to the default handling.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (PermissionsUtil.onRequestResult(requestCode, grantResults)) {
            1 -> {
                if (VideoExporter.isEncoderSupported(this)) {
                    ShareChooseDialog(this).setListener(this).withShowListener(this).withDismissListener(this).show()
                } else {
                    saveImageAsync()
                }
            }
            2 -> {
                val rootView = findViewById<View>(R.id.content)
                SnackbarUtil.showSnackbar(
                    this,
                    rootView,
                    R.string.permission_write
                )
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    /**
     * Fades the mask in only from GONE, so a mask kept by a suppressed dismiss stays as it is.
     */
    override fun onShow(dialog: DialogInterface?) {
        if (mask?.visibility == View.GONE) {
            mask?.visibility = View.VISIBLE
            mask?.alpha = 0f
            val animator = ObjectAnimator.ofFloat(mask!!, "alpha", 0f, 1f)
            animator.start()
        }
    }

    /**
     * Forwards exporter progress to the dialog; once the dialog is gone this does nothing.
     */
    override fun onProgress(progress: Int) {
        progressDialog?.setProgress(progress)
    }

    /**
     * Dismissing also runs the progress dialog's dismiss listener, which restarts the replay and
     * updates the mask.
     */
    override fun onCancelled() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
