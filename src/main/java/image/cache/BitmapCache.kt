/*
 * Keeps decoded bitmaps and other sized values in one LRU cache whose capacity in KB comes from
 * BitmapLoader. Each value is weighed by sizeOf, and every removal is forwarded to the registered
 * listeners that are still reachable.
 */
package image.cache

import android.graphics.Bitmap
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.KITKAT
import android.util.LruCache
import java.lang.ref.SoftReference
import java.util.HashMap
import java.util.HashSet

object BitmapCache : LruCache<String, Any>(BitmapLoader.getCacheSize()) {
	private val cacheSize = BitmapLoader.getCacheSize()
	private val keySizes = HashMap<String, Int>(4)
	private var listeners = HashSet<SoftReference<EntryRemovedListener<String>>>()

	@JvmStatic
	fun getBitmap(k: String): Bitmap? {
		val o = get(k) ?: return null
        return if (o is Bitmap) o else null
    }

	private fun sizeOfValue(v: Any): Int {
		if (v is Bitmap) {
			// KITKAT and later report the real allocation, which can exceed the pixel data of a
			// reused bitmap. Recycled bitmaps fall back to rowBytes × height, so 100 rows of 400
			// bytes gives 39 KB.
			return if (SDK_INT >= KITKAT && !v.isRecycled) {
				v.allocationByteCount / 1024
			} else v.rowBytes * v.height / 1024
		} else if (v is SizedValue) {
			return v.size()
		}
		// Values of any other type weigh nothing, so they never push bitmaps out.
		return 0
	}

	override fun entryRemoved(evicted: Boolean, key: String, oldValue: Any?, newValue: Any?) {
		listeners.forEach {
			it.get()?.onEntryRemoved(evicted, key, oldValue, newValue)
		}
	}

	override fun sizeOf(k: String, v: Any?): Int = if (v != null) sizeOfValue(v) else 0

	override fun resize(maxSize: Int) {
		// A request at or below a quarter of the initial size clamps the limit to that quarter and
		// empties the cache. With 16384 KB, resize(3000) sets the limit to 4096 and evicts
		// everything.
		if (maxSize <= cacheSize / 4) {
			if (maxSize != maxSize()) {
				super.resize(cacheSize / 4)
			}
			this.evictAll()
			return
		}
		super.resize(maxSize)
	}
}
