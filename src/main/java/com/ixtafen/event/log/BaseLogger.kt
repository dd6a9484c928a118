/*
 * Base for loggers that format a message with its arguments and send it to two places. The message
 * always goes to IxtafenLog, because DEBUG is constant true, and also to Logcat when isLoggable.
 * isLoggable holds if setForceLog was called with true, if a subclass set the debug override, or
 * if the system property debug.ewanalytics.log was "true" or "1". Subclasses supply the tag.
 */
package com.ixtafen.event.log

import android.annotation.SuppressLint
import android.util.Log
import com.ixtafen.lib.log.IxtafenLog

abstract class BaseLogger {

    private var forceLog = false
    private var debugOverride = false
    /**
     * The property is read once at construction, so a change made later is not seen.
     */
    private val propertyLog = readSystemProperty("debug.ewanalytics.log")

    abstract fun getTag(): String

    /**
     * The library log always receives the message because DEBUG is true. Logcat gets it only when
     * isLoggable.
     */
    fun logError(tag: String, msg: String, vararg outs: Any?) {
        val message = formatMessage(msg, outs, tag)
        if (DEBUG) {
            IxtafenLog.logLibError(getTag(), message)
        }
        if (isLoggable) {
            Log.e(getTag(), message)
        }
    }

    fun logInfo(msg: String, vararg outs: Any?) {
        val message = formatMessage(msg, outs, null)
        if (DEBUG) {
            IxtafenLog.logLibInfo(getTag(), message)
        }
        if (isLoggable) {
            Log.i(getTag(), message)
        }
    }

    private fun formatMessage(msg: String, outs: Array<out Any?>, tag: String?): String {
        // Each argument follows a tab: tag "net", msg "fail" and outs ("a", null) give "net fail:
        // \ta\tnull".
        val buffer: StringBuffer = StringBuffer(if (tag != null) "$tag $msg: " else "$msg: ")
        if (tag != null) {
            StringBuffer("$tag $msg: ")
        } else {
            StringBuffer("$msg: ")
        }
        for (o in outs) {
            buffer.append("\t").append(o?.toString())
        }
        return buffer.toString()
    }

    fun setForceLog(e: Boolean) {
        forceLog = e
    }

    val isLoggable get() = forceLog || debugOverride || propertyLog

    protected fun setDebugOverride(d: Boolean) {
        debugOverride = d
    }

    @SuppressLint("PrivateApi")
    protected fun readSystemProperty(key: String): Boolean {
        try {
            // The hidden SystemProperties.get is reached by reflection. Any value other than
            // "true" in any case or "1", or any reflection failure, yields false.
            val clazz = Class.forName("android.os.SystemProperties")
            val getMethod = clazz.getMethod("get", String::class.java)
            val value = getMethod.invoke(null, key).toString()
            return "true".equals(value, ignoreCase = true) || "1" == value
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    companion object {
        private const val DEBUG = true
    }
}
