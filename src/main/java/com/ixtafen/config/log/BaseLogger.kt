/*
 * Base logger that formats a message with its extra values and sends it to IxtafenLog and, while
 * debugging, to logcat. Debugging is on when forced, when a subclass sets debugEnabled, or when a
 * system property is set.
 */
package com.ixtafen.config.log

import android.annotation.SuppressLint
import android.util.Log
import com.ixtafen.lib.log.IxtafenLog

internal abstract class BaseLogger {
    abstract val tag: String

    protected var debugEnabled = false
    private var forceEnabled = false

    /**
     * Read once when the logger is created, so later changes to the property are not seen.
     */
    private var logcatEnabled = isSystemPropertyEnabled("debug.ewanalytics.log")

    fun isDebugging(): Boolean {
        return forceEnabled || debugEnabled || logcatEnabled
    }

    @SuppressLint("PrivateApi")
    protected fun isSystemPropertyEnabled(key: String): Boolean {
        try {
            // Reads SystemProperties.get(key) by reflection; "true" in any case or "1" enables,
            // and any exception yields false.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)
            val result = getMethod.invoke(null, key).toString()

            return "true".equals(result, true) || "1" == result
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    private fun buildMessage(msg: String, outs: Array<out Any?>, category: String? = null): String {
        val sb = StringBuffer(msg + ": ")
        val ob = if (category != null) StringBuffer(category + " " + msg + ": ") else StringBuffer(msg + ": ")

        // Each extra value is appended after a tab, so log("a", 1, null) gives "a: \t1\tnull".
        for (out in outs) {
            sb.append("\t").append(out.toString())
        }
        return sb.toString()
    }

    fun forceEnable(enable: Boolean) {
        forceEnabled = enable
    }

    fun log(msg: String, vararg outs: Any?) {
        val str = buildMessage(msg, outs)
        // Every message goes to IxtafenLog whatever the debug flags are; logcat gets it only while
        // debugging.
        if (libLogEnabled) {
            IxtafenLog.logLibInfo(tag, str)
        }
        if (isDebugging()) {
            Log.i(tag, str)
        }
    }

    companion object {
        private val libLogEnabled = true
    }
}
