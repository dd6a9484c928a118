package image.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.ixtafen.glibrary.common.R
import com.ixtafen.img_loader.thread.ThreadPools
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import view.target.ViewTarget

object BitmapLoader {
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var cacheSize: Int
    private val imageTagKey = R.id.imageloader_uri
    @JvmStatic
    val runningTasks = ConcurrentHashMap<String, ViewTarget>()

    @JvmStatic
    fun load(task: ViewTarget, checkCache: Boolean = true) {
        //绑定view
        task.bind()
        //不检查缓存或没有缓存时
        if (!checkCache || !loadCached(task)) {
            //线程调度
            val running = runningTasks[task.getKey()]
            // A running task for the same key and view is kept. One for another view is replaced,
            // and cancelled only when its view no longer wants this key.
            if (running != null) {
                if (running.view == task.view) {
                    return
                }
                if (!running.isTagCurrent()) running.markCancelled(true)
            }
            // Entered before the task is queued, so a task that ends at once still removes it.
            runningTasks[task.getKey()] = task
            if (task.isCacheable()) {
                ThreadPools.runNetwork(task, task.getPriority())
            } else {
                ThreadPools.runNormal(task, task.getPriority())
            }
        }
    }

    private fun getCached(key: String): Bitmap? {
        return BitmapCache.getBitmap(key)
    }

    private fun toHex(buf: ByteArray): String {
        val sb = StringBuilder()
        for (i in buf.indices) {
            // Masking drops sign extension, and single digits get a leading zero, so byte -1 gives
            // "ff" and 10 gives "0a".
            var b = Integer.toHexString(0xFF and buf[i].toInt())
            if (b.length == 1) {
                sb.append(0)
            }
            sb.append(b)
        }
        return sb.toString()
    }

    /**
     * 填加到缓存
     */
    private fun cacheIfAbsent(key: String, bitmap: Bitmap) {
        // An existing entry is kept here, unlike putBitmap, which replaces it.
        if (getCached(key) == null) {
            BitmapCache.put(key, bitmap)
        }
    }

    /**
     * 获取缓存
     */
    @JvmStatic
    fun loadCached(imageLoaderTask: ViewTarget): Boolean {
        // getKey() is hashed again here, so it must be the raw path or url, not an md5 key.
        val bitmap = getCachedBitmap(imageLoaderTask.getKey()) ?: return false
        imageLoaderTask.applyBitmap(bitmap)
        return true
    }

    @JvmStatic
    fun getCacheSize(): Int {
        return cacheSize
    }

    @JvmStatic
    fun getCachedBitmap(url: String?): Bitmap? {
        if (url == null) {
            return null
        }
        return getCached(md5Key(url))
    }

    @JvmStatic
    fun getMainHandler(): Handler {
        return mainHandler
    }

    @JvmStatic
    fun getImageTagKey(): Int {
        return imageTagKey
    }

    @Suppress("SameParameterValue")
    private fun md5Key(val2MD5: String): String {
        val resultCache: String
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes UTF-8, so keys do not depend on the platform charset.
            messageDigest.update(val2MD5.toByteArray())
            val digest = messageDigest.digest()

            resultCache = toHex(digest)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            // The fallback key has a different form from the 32-character hex digest.
            return val2MD5.hashCode().toString()
        }

        return resultCache
    }

    /**
     * 加载图片文件
     */
    @JvmStatic
    fun loadFile(url: String): Bitmap? {
        // decodeFile returns null for a missing or undecodable file, and then nothing is cached.
        val bitmap = BitmapFactory.decodeFile(url)
        bitmap?.let { cacheIfAbsent(md5Key(url), it) }
        return bitmap
    }

    @JvmStatic
    fun putBitmap(path: String, bitmap: Bitmap) {
        BitmapCache.put(md5Key(path), bitmap)
    }

    @JvmStatic
    fun removeBitmap(path: String) {
        BitmapCache.remove(md5Key(path))
    }

    init {
        // Limit in KiB is a sixteenth of max heap, e.g. a 256 MiB heap gives 262144/16 = 16384
        // KiB.
        cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 16
    }
}
