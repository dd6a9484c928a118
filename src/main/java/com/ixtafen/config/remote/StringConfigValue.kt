/*
 * Holds a config value given either as fixed text or as an ordered list of entries, whose keys are
 * candidate strings guarded by conditions, and resolves it to a single string. Every typed read
 * trims that string and parses it, wrapping parse failures in IllegalArgumentException. When the
 * source is STATIC and no fixed text is present, each read short-circuits to false, zero or an
 * empty string without looking at the entries.
 */
package com.ixtafen.config.remote

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.model.Condition
import com.ixtafen.config.model.Entry
import java.util.ArrayList

class StringConfigValue : FallbackConfigValue {

    companion object {
    }

    /**
     * This field changes through updateSource, and it drives both readSource and the STATIC
     * short-circuit in each read hook.
     */
    private var source2: EwConfigSDK.ValueSource
    private val values: ArrayList<Entry<String, Condition>>?
    private val valueStr: String?

    constructor(source: EwConfigSDK.ValueSource, valueStr: String?) : this(source, valueStr, null, null)


    constructor(source: EwConfigSDK.ValueSource, values: ArrayList<Entry<String, Condition>>) : this(source, null, values, null)

    /**
     * An empty or null valueStr is replaced by defaultValue when one is given. ("", "5") stores
     * "5". ("", null) keeps "", so the entries are never consulted. (null, null) keeps null, so
     * the entries decide.
     */
    constructor(source: EwConfigSDK.ValueSource, valueStr: String?, values: ArrayList<Entry<String, Condition>>?, defaultValue: String?) {
        this.source2 = source
        this.values = values
        if ((valueStr == null || valueStr.length <= 0) && defaultValue != null) {
            this.valueStr = defaultValue
        } else {
            this.valueStr = valueStr
        }
    }

    /**
     * Goes through getString rather than readString, so when a fallback is held, its text is what
     * gets parsed.
     */
    private fun trimmedValue(): String {
        return getString().trim()
    }

    // A fixed value wins; otherwise the key of the first entry whose condition holds
    private fun resolveValue(): String {
        valueStr?.let {
            return it
        }
        values?.let {
            for (entry in it) {
                if (entry.value.isValid()) {
                    return entry.key
                }
            }
        }
        // Reached when there is no fixed text and either no entry's condition holds or there are
        // no entries at all.
        return ""
    }

    override fun readBoolean(): Boolean {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return false
        }
        val v = trimmedValue()
        try {
            // Kotlin's toBoolean is true only for "true" in any letter case, so "1" or "yes" read
            // as false.
            if (v.toBoolean()) {
                return true
            }
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", v,
                    "boolean"), e)
        }
        return false
    }

    override fun readDouble(): Double {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return 0.0
        }
        val v = trimmedValue()
        try {
            return v.toDouble()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", v,
                    "double"), e)
        }
    }

    override fun readFloat(): Float {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return 0F
        }
        val v = trimmedValue()
        try {
            return v.toFloat()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", v,
                    "float"), e)
        }
    }

    override fun readInt(): Int {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return 0
        }
        val v = trimmedValue()
        try {
            // For example, " 42 " trims to 42, while "4.2" or an empty resolved string fails to
            // parse and is rethrown as IllegalArgumentException.
            return v.toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", v,
                    "int"), e)
        }
    }

    override fun readLong(): Long {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return 0L
        }
        val v = trimmedValue()
        try {
            return v.toLong()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                String.format("[Value: %s] cannot be converted to a %s.", v,
                    "long"), e)
        }
    }

    override fun readString(): String {
        if (source2 == EwConfigSDK.ValueSource.STATIC && (valueStr == null || valueStr.isEmpty())) {
            return ""
        }
        return resolveValue()
    }

    override fun readSource(): EwConfigSDK.ValueSource {
        return source2
    }

    fun updateSource(source: EwConfigSDK.ValueSource) {
        this.source2 = source
    }

    override fun toString(): String {
        return getString()
    }
}
