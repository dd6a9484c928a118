/*
 * Reads an Android system property named by the entry key through reflection and exposes it as
 * text.
 */
package com.ixtafen.pool.proxy

internal class SystemPropProxy : ValueProxy<String, Any>() {

    /**
     * toBoolean gives true only for "true", ignoring case, and false for any other text.
     */
    override fun asBoolean(): Boolean? {
        return (value as? String)?.toBoolean()
    }

    override fun asDouble(): Double? {
        return (value as? String)?.toDoubleOrNull()
    }

    override fun asFloat(): Float? {
        return (value as? String)?.toFloatOrNull()
    }

    override fun asInteger(): Int? {
        return (value as? String)?.toIntOrNull()
    }

    override fun asLong(): Long? {
        return (value as? String)?.toLongOrNull()
    }

    override fun asString(): String? {
        return value as? String
    }

    /**
     * There is no fetched-flag check, so each load re-reads the property at PRIORITY_SYSTEM (500),
     * the highest constant. Failures are printed and the previous value is kept.
     */
    override fun load() {
        try {
            val getMethod = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java)
                    ?.also { it.isAccessible = true }
            val freshValue = getMethod?.invoke(null, stateValue.key)?.toString()
            offer(freshValue, ValueProxy.PRIORITY_SYSTEM)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
