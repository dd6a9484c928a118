/*
 * Reads Android system properties through reflection on android.os.SystemProperties and turns them
 * into booleans.
 */
package com.ixtafen.util

object SystemPropertyUtil {
    private var enabled: Boolean = true

    @JvmStatic
    fun getBooleanProperty(key: String, default: Boolean = false): Boolean {
        if (!enabled) return default
        try {
            // After trimming, "true" in any case or "1" gives true, and any other non-empty value
            // gives false. A missing or blank value, such as "  ", gives default.
            return getSystemProperty(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                "true".equals(value, true) || value == "1"
            } ?: default
        } catch (e: Exception) {
        }
        return default
    }

    /**
     * 获取系统属性
     */
    @JvmStatic
    fun getSystemProperty(key: String) =
        try {
            // Any failure to look up or invoke the method prints the stack trace and returns null.
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java)
            get?.isAccessible = true
            get?.invoke(null, key)?.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
}
