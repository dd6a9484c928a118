/*
 * Holds one entry's current value and a pending candidate, and arbitrates offers by priority.
 * offer keeps a candidate whose priority is not below the entry's highest so far. update then
 * decides whether to apply it, calling store and the converter and listener hooks. Subclasses
 * override load and store to attach a backing source.
 */
package com.ixtafen.pool.proxy

import com.ixtafen.pool.CacheEntry

public open class ValueProxy<K, V> {

    open val value: V? get() = mValue

    private var mValue: V? = null

    private var pendingValue: V? = null

    /**
     * Back-reference set by CacheEntry's init and pushProxy; reading it before then throws.
     */
    lateinit var stateValue: CacheEntry<K, V>
        internal set

    open fun asBoolean(): Boolean? = (value as? Boolean)

    open fun asDouble(): Double? = (value as? Double)

    open fun asFloat(): Float? = (value as? Float)

    open fun asInteger(): Int? = (value as? Int)

    open fun asLong(): Long? = (value as? Long)

    open fun asString(): String? = (value as? String)

    internal open fun copyFrom(vh: ValueProxy<K, V>) {
        mValue = vh.mValue
        pendingValue = vh.pendingValue
    }

    protected fun peekValue(): V? {
        return mValue
    }

    /**
     * Moves the pending value into the current one and stores it; returns true when stored.
     */
    internal open fun update(): Boolean {
        val sentValue = pendingValue
        val processedPriority = stateValue.priority
        val oldValue = mValue
        // With no candidate, the current value is cleared and store runs, which for PrefsProxy
        // deletes the key.
        if(sentValue == null) {
            stateValue.weight = processedPriority
            mValue = null
            store()
            return true
        } else if(stateValue.weight <= PRIORITY_CODED && processedPriority > PRIORITY_LOADED) {
            stateValue.converter?.onValueChanged(stateValue.key, sentValue)
            stateValue.weight = processedPriority
            mValue = sentValue
            pendingValue = sentValue
            store()
            stateValue.listener?.onValueChanged(stateValue.key, sentValue)
            return true
        } else if(oldValue != sentValue) {
            stateValue.converter?.onValueChanged(stateValue.key, sentValue)
            stateValue.weight = processedPriority
            mValue = sentValue
            pendingValue = sentValue
            store()
            stateValue.listener?.onValueChanged(stateValue.key, sentValue)
            return true
        } else {
            stateValue.weight = processedPriority
        }
        return false
    }

    internal open fun load() {}

    internal open fun store() {}

    internal open fun offer(newValue: V?, priority: Int) {
        if(priority < stateValue.priority) return
        stateValue.priority = priority
        pendingValue = newValue
    }

    companion object {

        const val PRIORITY_LOADED: Int = 200

        const val PRIORITY_USER: Int = 400

        const val PRIORITY_CODED: Int = 100

        internal const val PRIORITY_DEFAULT: Int = 150

        internal const val PRIORITY_SYSTEM: Int = 500
    }
}
