/*
 * Writes error and info lines to the Android Log, each followed by the extra arguments and a
 * closing tag. The enabled flag gates only instance, which yields null when off; error and info
 * log regardless of it.
 */
package com.ixtafen.ad.base.log

import android.util.Log

/** 广告日志 */
object AdLog {
    /** 为 false 时 instance 返回 null */
    private var enabled: Boolean = true

    @JvmStatic
    val instance: AdLog?
        get() = if (!enabled) null else this

    @JvmStatic
    fun error(tag: String, msg: String, vararg outs: Any?) {
        Log.e(tag, buildMessage(msg, outs))
    }

    private fun buildMessage(msg: String, outs: Array<out Any?>): String {
        val stringBuffer = StringBuffer("$msg: ")
        outs.forEach {
            // Each argument is prefixed by a tab, and null appears as "null": msg "load" with args
            // "a" and null gives "load: \ta\tnull\t[广告]".
            stringBuffer.append("\t").append(it?.toString())
        }
        return stringBuffer.append("\t").append("[广告]").toString()
    }

    @JvmStatic
    fun info(tag: String, msg: String, vararg outs: Any?) {
        Log.i(tag, buildMessage(msg, outs))
    }

    fun setLogEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
