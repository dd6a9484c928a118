/*
 * Shows a TrainAi thumbnail with a score badge. If the entry is active and its thumbnail file
 * exists, the badge is set up and that file loads at RUN_NOW. Otherwise, the badge is hidden and
 * the target becomes files/trainAi/thum_<num>.png at LOCAL_IMG_TASK. load checks the target file
 * again: if it exists, load uses it; if not, load decodes src at grid-cell size and saves and
 * caches the result. Then it posts the bitmap and records the path on the entry.
 */
package com.learn.draw.sub.loader

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixtafen.img_loader.thread.Priority
import com.learn.draw.sub.config.BitmapDecoder
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import com.my.fast.scan.R
import image.cache.BitmapLoader
import java.io.File
import view.target.ViewTarget

class TrainAiLoadTask(
    private val trainAi: TrainAi,
    scoreView: View,
    scoreText: TextView,
    imgView: ImageView
) : ViewTarget(imgView) {
    private val priority: Priority
    private val filePath: String

    init {
        val thum = trainAi.thum
        if (trainAi.active && thum != null && File(thum).exists()) {
            // The badge is hidden only when both conditions hold. An entry with num above 317
            // shows it even with a score under 1000.
            if (trainAi.score < 1000 && trainAi.num <= 317) {
                scoreView.visibility = View.GONE
            } else {
                // Color bands run from 90000 up, then from 60 up, then everything below. For
                // example, a score of 75000 gets the second color.
                if (trainAi.score >= 90000) {
                    scoreText.setTextColor(Color.argb(255, 255, 34, 147))
                } else if (trainAi.score >= 60) {
                    scoreText.setTextColor(Color.argb(255, 65, 188, 211))
                } else {
                    scoreText.setTextColor(Color.argb(255, 49, 49, 49))
                }
                scoreView.visibility = View.VISIBLE
                // The badge text shows the score divided by 1000.
                scoreText.text = "${trainAi.score / 1000}"
            }
            priority = Priority.RUN_NOW
            filePath = thum
        } else {
            scoreView.visibility = View.GONE
            val file = File(imgView.context.filesDir, "trainAi")
            if (!file.exists()) {
                file.mkdirs()
            }
            filePath = File(file, "thum_${trainAi.num}.png").absolutePath
            priority = Priority.LOCAL_IMG_TASK
        }
    }


    override fun getKey(): String {
        return filePath
    }

    override fun isCacheable(): Boolean {
        return false
    }

    override fun getPriority(): Priority {
        return priority
    }

    override fun load() {
        val file = File(filePath)
        if (file.exists()) {
            tryLoadPath(filePath)
        } else {
            val context = view.context
            val spanCount = if (ScreenSizeChecker.isLargeScreen(context)) 3 else 2
            val itemMargin = context.resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
            // The cell width subtracts 2 * spanCount + 2 margins, and the height is 13/18 of it.
            // For example, width 1080, margin 18 and span 2 give 486 by 351.
            val size = (context.resources.displayMetrics.widthPixels - itemMargin * (2 * spanCount + 2)) / spanCount
            // Any exception from decoding, saving or the repository update is printed and
            // otherwise ignored.
            try {
                val bitmap =
                    BitmapDecoder.decodeScaled(trainAi.src, size, size * 13 / 18)
                bitmap?.let {
                    // The file is written, cached and posted before thum is set, so the stored
                    // thum always names a saved file.
                    BitmapSaver.save(it, file)
                    BitmapLoader.putBitmap(filePath, it)
                    postBitmap(it)
                    trainAi.thum = filePath
                    TrainAiRepository().updateTrainAi(trainAi)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
