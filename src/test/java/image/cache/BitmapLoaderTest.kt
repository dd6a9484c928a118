package image.cache

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.ixtafen.img_loader.thread.Priority
import view.target.PathTarget
import view.target.ViewTarget
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Files into ImageViews through BitmapLoader, its thread pools and its cache. */
@RunWith(RobolectricTestRunner::class)
class BitmapLoaderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun png(name: String, size: Int) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /** Lets the pool threads finish and the main looper run what they posted. */
    private fun awaitIdle(vararg paths: String) {
        val end = System.currentTimeMillis() + 5000
        while (paths.any { BitmapLoader.runningTasks.containsKey(it) } && System.currentTimeMillis() < end) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun pathTargetLoadsFileThenServesItFromCache() {
        val path = png("picture.png", 8)
        val first = ImageView(app)
        BitmapLoader.load(PathTarget(path, first))
        awaitIdle(path)
        assertEquals(8, shown(first).width)
        // a second view gets the cached bitmap at once, without a pool task
        val second = ImageView(app)
        BitmapLoader.load(PathTarget(path, second))
        assertSame(shown(first), shown(second))
    }

    @Test
    fun reboundViewShowsOnlyItsLatestImage() {
        val small = png("small.png", 4)
        val large = png("large.png", 16)
        val view = ImageView(app)
        BitmapLoader.load(PathTarget(large, view))
        BitmapLoader.load(PathTarget(small, view))
        awaitIdle(large, small)
        assertEquals(4, shown(view).width)
        // rebound to another file, the view drops the old image at once, then shows the new one
        val other = png("other.png", 8)
        BitmapLoader.load(PathTarget(other, view))
        assertNull(view.drawable)
        awaitIdle(other)
        assertEquals(8, shown(view).width)
    }

    @Test
    fun twoViewsLoadingOneFileAtOnceBothShowIt() {
        val path = png("shared.png", 8)
        val first = ImageView(app)
        val second = ImageView(app)
        BitmapLoader.load(PathTarget(path, first))
        BitmapLoader.load(PathTarget(path, second))
        awaitIdle(path)
        assertEquals(8, (first.drawable as? BitmapDrawable)?.bitmap?.width)
        assertEquals(8, shown(second).width)
    }

    @Test
    fun aTaskDoneBeforeLoadReturnsLetsTheNextLoadRun() {
        // This target's task finds nothing and ends at once; the target holds its caller back
        // until the task has ended, as a fast pool thread can.
        val path = png("late.png", 8)
        val caller = Thread.currentThread()
        val ended = CountDownLatch(2)
        var queued = false
        val view = ImageView(app)
        BitmapLoader.load(object : ViewTarget(view) {
            override fun getKey(): String {
                if (Thread.currentThread() != caller) ended.countDown()
                else if (queued) ended.await(5, TimeUnit.SECONDS).also { Thread.sleep(100) }
                return path
            }
            override fun getPriority(): Priority = Priority.RUN_NOW.also { queued = true }
            override fun load() {}
        })
        awaitIdle(path)
        BitmapLoader.load(PathTarget(path, view))
        awaitIdle(path)
        assertEquals(8, (view.drawable as? BitmapDrawable)?.bitmap?.width)
    }
}
