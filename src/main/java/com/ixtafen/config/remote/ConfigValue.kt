/*
 * Defines a config value that can be read as a boolean, a number or a string, together with the
 * source it came from; subclasses supply the getters. Equality, hashing and printing all go
 * through getString, so any two values with the same text are equal, whatever their subclass or
 * source. The extension properties below give property syntax over the same getters.
 */
package com.ixtafen.config.remote

import com.ixtafen.config.EwConfigSDK

abstract class ConfigValue {

    companion object {}

    @Throws(IllegalArgumentException::class)
    abstract fun getBoolean(): Boolean

    @Throws(IllegalArgumentException::class)
    abstract fun getDouble(): Double

    @Throws(IllegalArgumentException::class)
    abstract fun getFloat(): Float

    @Throws(IllegalArgumentException::class)
    abstract fun getInt(): Int

    @Throws(IllegalArgumentException::class)
    abstract fun getLong(): Long

    @Throws(IllegalArgumentException::class)
    abstract fun getString(): String

    abstract fun getSource(): EwConfigSDK.ValueSource

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        // For example, a remote value and a string value that both read "1" compare equal, while
        // "1" and "1.0" do not.
        return other is ConfigValue && getString() == other.getString()
    }

    override fun hashCode(): Int {
        // The hash depends only on the string form, matching equals.
        return getString().hashCode()
    }

    override fun toString(): String {
        return getString()
    }
}

// Property forms of the getters, as callers read them (value.string, value.source ...)
val ConfigValue.string: String get() = getString()
val ConfigValue.boolean: Boolean get() = getBoolean()
val ConfigValue.int: Int get() = getInt()
val ConfigValue.long: Long get() = getLong()
val ConfigValue.float: Float get() = getFloat()
val ConfigValue.double: Double get() = getDouble()
val ConfigValue.source: EwConfigSDK.ValueSource get() = getSource()
