package view.target

import android.widget.ImageView
import com.ixtafen.img_loader.thread.Priority

class PathTarget(private val path: String, imgView: ImageView) : ViewTarget(imgView) {

    /**
     * The view is bound here, so run() passes its tag check, and a view that showed another path
     * is cleared at once.
     */
    init {
        bind()
    }

    override fun getKey(): String = path

    override fun getPriority(): Priority = Priority.RUN_NOW

    override fun isCacheable(): Boolean = false

    override fun load() {
        tryLoadPath(getKey())
    }
}
