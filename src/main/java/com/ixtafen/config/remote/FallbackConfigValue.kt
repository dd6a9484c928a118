/*
 * Splits each typed read into a final public getter and a protected read hook. Every getter first
 * checks the private fallback: when one is held it returns that value's answer, and otherwise it
 * calls this instance's own hook. Subclasses implement only the read hooks and readSource.
 * takeFallback hands the held fallback to the caller, and this instance reads its own data from
 * then on.
 */
package com.ixtafen.config.remote

import com.ixtafen.config.EwConfigSDK

abstract class FallbackConfigValue : ConfigValue() {
    // When set, all reads are delegated to this value instead of this instance
    private var fallback: FallbackConfigValue? = null
    private var overridden = false
    private var source = EwConfigSDK.ValueSource.LOCAL

    fun setOverridden(overridden: Boolean) {
        this.overridden = overridden
    }

    fun setSource(source: EwConfigSDK.ValueSource) {
        this.source = source
    }

    protected abstract fun readSource(): EwConfigSDK.ValueSource

    /**
     * Returns the current fallback, possibly null, and clears the field in the same step, so a
     * second call returns null.
     */
    fun takeFallback(): FallbackConfigValue? {
        return fallback.also {
            fallback = null
        }
    }

    @Throws(IllegalArgumentException::class)
    protected abstract fun readBoolean(): Boolean
    @Throws(IllegalArgumentException::class)
    protected abstract fun readDouble(): Double
    @Throws(IllegalArgumentException::class)
    protected abstract fun readFloat(): Float
    @Throws(IllegalArgumentException::class)
    protected abstract fun readInt(): Int
    @Throws(IllegalArgumentException::class)
    protected abstract fun readLong(): Long
    protected abstract fun readString(): String

    @Throws(IllegalArgumentException::class)
    final override fun getBoolean(): Boolean {
        // The non-null assertion is reached only after the null check on the same line;
        // IllegalArgumentException from either branch passes straight through.
        return if (fallback != null) fallback!!.getBoolean() else readBoolean()
    }

    @Throws(IllegalArgumentException::class)
    final override fun getDouble(): Double {
        return if (fallback != null) fallback!!.getDouble() else readDouble()
    }

    @Throws(IllegalArgumentException::class)
    final override fun getFloat(): Float {
        return if (fallback != null) fallback!!.getFloat() else readFloat()
    }

    @Throws(IllegalArgumentException::class)
    final override fun getInt(): Int {
        return if (fallback != null) fallback!!.getInt() else readInt()
    }

    @Throws(IllegalArgumentException::class)
    final override fun getLong(): Long {
        return if (fallback != null) fallback!!.getLong() else readLong()
    }

    @Throws(IllegalArgumentException::class)
    final override fun getString(): String {
        // Because getString never returns null, the hook runs only when no fallback is held.
        return (fallback?.getString() ?: readString())
    }

    final override fun getSource(): EwConfigSDK.ValueSource {
        return fallback?.getSource() ?: readSource()
    }
}
