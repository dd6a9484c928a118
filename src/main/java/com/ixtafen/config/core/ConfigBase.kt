/*
 * Chooses a config backend from an integer source code, falling back to an empty backend when the
 * matching SDK is missing. It also turns typed getter calls into string lookups through the
 * abstract load. Each getter passes its fallback to load as a string. It returns the original
 * fallback when the result is marked STATIC or when converting it throws. findDebugOverride gives
 * subclasses a shared check of console and system-property overrides, which they can run before
 * asking the backend.
 */
package com.ixtafen.config.core

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.debug.ConfigDebugger
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.FallbackConfigValue
import com.ixtafen.config.remote.StringConfigValue
import com.ixtafen.config.remote.boolean
import com.ixtafen.config.remote.double
import com.ixtafen.config.remote.float
import com.ixtafen.config.remote.int
import com.ixtafen.config.remote.long
import com.ixtafen.config.remote.source
import com.ixtafen.config.remote.string
import com.ixtafen.config.source.ConfigSource
import com.ixtafen.config.source.EmptySource
import com.ixtafen.config.source.FirebaseSource
import com.ixtafen.config.source.UmengSource
import com.ixtafen.config.source.YifanSource
import com.ixtafen.config.util.SdkSettings
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.util.SystemPropertyUtil

internal abstract class ConfigBase(source: Int) {

    // a source whose SDK is not available is switched to 6, which reads from EmptySource
    private val _source: Int = when (source) {
        1 -> if (SdkSettings.isFirebaseAvailable()) source else 6
        2 -> if (SdkSettings.isUmengAvailable()) source else 6
        3 -> if (SdkSettings.isCustomAvailable()) source else 6
        else -> source
    }

    val source: Int

    protected val provider: ConfigSource

    /**
     * The provider is chosen from the adjusted _source, not the raw argument. For example, source
     * 1 without Firebase becomes 6, gets EmptySource, and source then reports 6. Any code other
     * than 1, 2 or 3 also gets EmptySource.
     */
    init {
        provider = when (_source) {
            1 -> FirebaseSource()
            2 -> UmengSource()
            3 -> YifanSource()
            else -> EmptySource()
        }
        this.source = _source
    }

    /**
     * Exposes the chosen provider's priority value under this name.
     */
    val providerVersion: Int
        get() = provider.priority

    /**
     * readValue treats a returned value whose source is STATIC as having no real value.
     */
    abstract fun load(key: String, fallback: String): ConfigValue

    open fun onValueSet(key: String, value: String) {
        // do nothing
    }

    fun getString(key: String, default: String): String = readValue(key, default) { it.string }

    fun getBoolean(key: String, fallback: Boolean): Boolean = readValue(key, fallback) { it.boolean }

    fun getInt(key: String, fallback: Int): Int = readValue(key, fallback) { it.int }

    fun getLong(key: String, fallback: Long): Long = readValue(key, fallback) { it.long }

    fun getFloat(key: String, fallback: Float): Float = readValue(key, fallback) { it.float }

    fun getDouble(key: String, fallback: Double): Double = readValue(key, fallback) { it.double }

    /**
     * Example: getInt("k", 5) calls load("k", "5"). If that result is STATIC, 5 comes back without
     * parsing. If the value is "abc" and the int conversion throws, 5 also comes back.
     */
    private fun <T> readValue(key: String, fallback: T, typeGetter: (ConfigValue) -> T): T {
        val fb = fallback.toString()
        val cache = load(key, fb)
        return if (cache.source == EwConfigSDK.ValueSource.STATIC) fallback
        else try {typeGetter(cache)} catch (e: Exception) {fallback}
    }

    companion object {

        /**
         * Read once when the class loads; only the system-property override path below depends on
         * it.
         */
        private var debugEnabled: Boolean = SystemPropertyUtil.getBooleanProperty("debug.ewanalytics.config")

        /**
         * Key "x" first checks the debugger cache entry "config_x", then the property
         * "debug.ewanalytics.config.x". Blank values are skipped in both places, and null means
         * neither supplied an override.
         */
        fun findDebugOverride(key: String): FallbackConfigValue? {
            if (ConfigDebugger.isRemoteConfigEnabled()) {
                val value = DebuggerRegistry.valueCache.getEntry("config_$key", true).asString()
                if (value != null && value.isNotBlank()) {
                    return StringConfigValue(EwConfigSDK.ValueSource.FORCE_DEBUG, value)
                }
            }
            if (debugEnabled) {
                val property = SystemPropertyUtil.getSystemProperty("debug.ewanalytics.config.$key")
                if (property != null) {
                    property.takeIf(String::isNotBlank)?.let { value ->
                        return StringConfigValue(EwConfigSDK.ValueSource.FORCE_ADB, value)
                    }
                }
            }
            return null
        }

    }

}
