/*
 * String-keyed process-wide cache that also holds a weak link to the Application. obtainEntry
 * swaps a SystemPropProxy into an entry once, then reloads the property and flushes it on every
 * call.
 */
package com.ixtafen.pool

import android.app.Application
import com.ixtafen.pool.proxy.SystemPropProxy
import java.lang.ref.WeakReference

public object AppPool : KeyedCache<String, Any>() {

    /**
     * Weak, so getApplication yields null before setApplication is called or once the Application
     * has been collected.
     */
    private var appRef: WeakReference<Application>? = null

    private val intCache = KeyedCache<Int, Any>()

    private val longCache = KeyedCache<Long, Any>()

    /**
     * 保存一個Application對象的弱引用
     */
    @JvmStatic
    fun setApplication(application: Application) {
        appRef = WeakReference(application)
    }

    /**
     * 拿到application對象
     */
    @JvmStatic
    fun getApplication(): Application? = appRef?.get()

    @JvmStatic
    fun obtainEntry(key: String): CacheEntry<String, Any> {
        val entry = getEntry(key, false)
        // The guard flag stops a second proxy being pushed on later calls for the same key.
        if (entry.lacksFlag(CacheEntry.MASK_GUARDED)) {
            entry.pushProxy(SystemPropProxy())
        }
        entry.load()
        entry.flushPending()
        return entry
    }

}
