package view.target

import android.widget.ImageView
import image.cache.BitmapLoader
import com.ixtafen.img_loader.thread.Priority

class PathTarget(private val path: String, imgView: ImageView) : ViewTarget(imgView) {

    /**
     * The tag is set here, so run() passes its tag check and a later bind() never clears this
     * view; a view that showed another path is cleared here instead.
     */
    init {
        if (imgView.getTag(BitmapLoader.getImageTagKey()) != path) {
            imgView.setImageDrawable(null)
        }
        imgView.setTag(BitmapLoader.getImageTagKey(), path)
    }

    override fun getKey(): String = path

    override fun getPriority(): Priority = Priority.RUN_NOW

    override fun isCacheable(): Boolean = false

    override fun load() {
        tryLoadPath(getKey())
    }
}
