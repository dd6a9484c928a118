package view.target

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import image.cache.BitmapLoader
import com.ixtafen.img_loader.thread.Priority

abstract class ViewTarget(val view: View) : Runnable {

    private var cancelled: Boolean = false

    fun bind() {
        val key = getKey()
        // Only a key change clears the view, so binding the same key again keeps the image already
        // shown instead of blanking it.
        if (view.getTag(BitmapLoader.getImageTagKey()) != key) {
            clearView()
            view.setTag(BitmapLoader.getImageTagKey(), key)
        }
    }

    // The view's tag holds the key of the image it should currently show; results for other keys are stale.
    open fun isTagCurrent(): Boolean = view.getTag(BitmapLoader.getImageTagKey()) == getKey()

    abstract fun getKey(): String

    open fun getPriority(): Priority = Priority.RUN_NOW

    open fun isCacheable(): Boolean = false

    fun applyBitmap(bitmap: Bitmap) {
        // A result can arrive after the view was rebound to another key; showing it then would put
        // the wrong image in the view.
        if (!isTagCurrent()) return

        showBitmap(bitmap)
    }

    open fun showBitmap(bitmap: Bitmap) {
        (view as? ImageView)?.setImageBitmap(bitmap)
    }

    open fun clearView() {
        (view as? ImageView)?.setImageDrawable(null)
    }

    abstract fun load()

    protected fun tryLoadPath(path: String): Boolean {
        val bitmap = BitmapLoader.loadFile(path)
        if (bitmap != null) {
            postBitmap(bitmap)
            return true
        }
        return false
    }

    protected fun postBitmap(bitmap: Bitmap) {
        // Views must be changed on the main thread, so a bitmap decoded in load() is handed over
        // through mainHandler.
        BitmapLoader.getMainHandler().post { applyBitmap(bitmap) }
    }

    fun markCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    final override fun run() {
        // Loading is skipped if the task was cancelled or the view already wants another key.
        if (!cancelled && isTagCurrent()) {
            load()
        }
        // The key is removed even when loading was skipped, so the same key can be queued again;
        // a cancelled task leaves the entry of the task that replaced it.
        BitmapLoader.runningTasks.remove(getKey(), this)
    }
}
