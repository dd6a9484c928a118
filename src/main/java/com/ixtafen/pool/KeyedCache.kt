/*
 * Thread-safe map from keys to CacheEntry objects, each created lazily with a proxy from factory
 * or obtainProxy. get refreshes the entry with load and then flushPending before reading it, while
 * getEntry with refresh false only finds or creates it.
 */
package com.ixtafen.pool

import com.ixtafen.pool.proxy.ValueProxy
import java.util.concurrent.ConcurrentHashMap

public open class KeyedCache<K, V> {

    private val entries = ConcurrentHashMap<K, CacheEntry<K, V>>()

    private var factory: ((K) -> ValueProxy<K, V>)? = null

    operator fun get(key: K): V? {
        return getEntry(key, true).value
    }

    fun getEntry(key: K, refresh: Boolean): CacheEntry<K, V> {
        var entry = entries[key]
        if (entry == null) {
            val proxy = factory?.invoke(key) ?: obtainProxy(key)
            val created = CacheEntry(key, proxy)
            // If another thread inserted first, putIfAbsent returns that entry and ours is
            // dropped, so each key keeps a single entry.
            entry = entries.putIfAbsent(key, created) ?: created
        }
        if (refresh) {
            entry.load()
            entry.flushPending()
        }
        return entry
    }

    protected open fun obtainProxy(key: K): ValueProxy<K, V> = ValueProxy()

    fun put(key: K, value: V) {
        getEntry(key, false).storeValue(value)
    }

    /** Drops the key's entry while it still holds [value]. */
    fun remove(key: K, value: V) {
        if (entries[key]?.value === value) entries.remove(key)
    }

}
