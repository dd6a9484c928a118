/*
 * Loads a Picture's thumbnail into an ImageView. When the picture has no preview yet, load decodes
 * its content to a square bitmap sized to one grid cell and saves it as a PNG under files/svg. It
 * then puts the bitmap in BitmapLoader's cache, records the path on the picture and in the
 * repository, and posts the bitmap. Otherwise, the existing preview file is loaded. Priority and
 * key are fixed in the constructor, and the key is the file path.
 */
package com.learn.draw.sub.loader

import android.widget.ImageView
import com.ixtafen.img_loader.thread.Priority
import com.learn.draw.sub.config.BitmapDecoder
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.repository.PictureRepository
import com.my.fast.scan.R
import image.cache.BitmapLoader
import java.io.File
import view.target.ViewTarget

class PictureLoadTask(private val picture: Picture, imgView: ImageView) : ViewTarget(imgView) {
    private val priority: Priority
    private val filePath: String
    init {
        if(picture.preView==null) {
            priority = Priority.LOCAL_IMG_TASK
            val fileDir = File(imgView.context.filesDir, "svg")
            if (!fileDir.exists()) {
                fileDir.mkdir()
            }
            // For example, picture num 12 gives files/svg/svg_12.png.
            filePath =
                fileDir.absolutePath + File.separator + "svg_" + picture.num + ".png"
        }else{
            priority = Priority.RUN_NOW
            filePath =picture.preView!!
        }
        // Clears any bitmap left from an earlier bind so a recycled view shows nothing until
        // loading finishes.
        imgView.setImageBitmap(null)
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
       if(picture.preView==null) {
           val context = view.context
           val spanCount = if (ScreenSizeChecker.isLargeScreen(context)) 3 else 2
           val itemMargin =
               context.resources.getDimensionPixelSize(R.dimen.subject_start_end_margin)
           // The cell size subtracts spanCount + 1 margins from the screen width. For example,
           // width 1080, margin 16 and span 2 give (1080 - 48) / 2 = 516.
           val size = (context.resources.displayMetrics.widthPixels - itemMargin * (spanCount + 1)) / spanCount
           val bitmap = BitmapDecoder.decodeSquare(picture.content, size, size)
           // A null bitmap means nothing is saved, recorded or posted.
           bitmap?.let {
               BitmapSaver.save(it, File(filePath))
               BitmapLoader.putBitmap(filePath, it)
               // The file is written before the path is recorded, so a stored preView points at a
               // file that already exists.
               picture.preView = filePath
               PictureRepository().update(picture)
               postBitmap(it)
           }
       } else{
          tryLoadPath(filePath)
       }
    }
}
