package com.ixtafen.nativead

/** Settings of the native ad library (e.g. "ixtafenAppId"). */
object NativeAdConfig {
    private val values = HashMap<String, String>()

    @JvmStatic
    fun setValue(key: String, value: String) {
        values[key] = value
    }

    @JvmStatic
    fun getValue(key: String): String? = values[key]
}
