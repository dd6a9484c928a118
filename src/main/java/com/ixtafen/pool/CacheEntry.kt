/*
 * Wraps one key's value behind a replaceable ValueProxy that reads, arbitrates priority and writes
 * it. Callers offer values and then flush through the proxy. The entry records the highest
 * priority offered, the priority last applied, and flags that let callers swap the proxy only once
 * and let file-backed proxies load only once.
 */
package com.ixtafen.pool

import com.ixtafen.pool.cache.ObservableCache
import com.ixtafen.pool.cache.ObservablePool
import com.ixtafen.pool.proxy.ValueProxy

public class CacheEntry<K, V> internal constructor(
        public val key: K,
        proxyHandler: ValueProxy<K, V>
) {

    internal var proxy: ValueProxy<K, V> = proxyHandler

    var listener: ObservableCache<K, V>? = null

    var converter: ObservablePool<K, V>? = null

    val value: V?
        get() = proxy.value

    /**
     * Highest priority offered so far; ValueProxy.offer only ever raises it, so later offers below
     * it are ignored.
     */
    public var priority: Int = 0

        internal set

    private var flags: Int = 0

    /**
     * Priority in force at the last update call; ValueProxy.update compares it with
     * PRIORITY_CODED.
     */
    public var weight: Int = 0
        internal set

    init {
        proxy.stateValue = this
    }

    internal fun addFlag(entryFlags: Int) {
        flags = flags or entryFlags
    }

    fun asBoolean(): Boolean? = proxy.asBoolean()

    fun asDouble(): Double? = proxy.asDouble()

    fun asFloat(): Float? = proxy.asFloat()

    fun asInteger(): Int? = proxy.asInteger()

    fun asLong(): Long? = proxy.asLong()

    fun asString(): String? = proxy.asString()

    /**
     * Carries the old proxy's current and pending values into the new one before linking it back
     * to this entry.
     */
    internal fun pushProxy(proxy: ValueProxy<K, V>) {
        proxy.copyFrom(this.proxy)
        this.proxy = proxy
        proxy.stateValue = this
        addFlag(MASK_GUARDED)
    }

    internal fun hasFlag(entryFlag: Int): Boolean {
        return (flags and entryFlag) == entryFlag
    }

    internal fun lacksFlag(entryFlag: Int): Boolean {
        return (entryFlag and flags) == 0
    }

    internal fun load() {
        proxy.load()
    }

    /**
     * When update applied nothing, flush=true still forces a write and calls the listener with the
     * current value.
     */
    internal fun flushPending(flush: Boolean = false) {
        if(proxy.update()) return
        if(flush) {
            proxy.store()
            value?.also { listener?.onValueChanged(key, it) }
        }
    }

    internal fun storeValue(newValue: V) {
        proxy.offer(newValue, ValueProxy.PRIORITY_USER)
        proxy.update()
    }

    internal fun storeValueWithPriority(newValue: V, newPriority: Int, flush: Boolean) {
        proxy.offer(newValue, newPriority)
        if(flush) {
            proxy.update()
        }
    }

    public companion object {

        public const val MASK_GUARDED: Int = 0x1
        internal const val MASK_FETCHED: Int = 0x2
    }
}
