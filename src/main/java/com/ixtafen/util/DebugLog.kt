/*
 * Wraps android.util.Log with a runtime on/off switch, tag shortening and tab-joined arguments.
 * When the debugger registry is enabled, the first use of the object adds a toggle that sets
 * enabled.
 */
package com.ixtafen.util

import android.util.Log
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.debugger.item.FolderItem

object DebugLog {
    var enabled: Boolean = true

    /**
     * Reuses the "logInfo" folder or registers a new one. The toggle starts from enabled, and its
     * callback stores the new value and returns it.
     */
    init {
        if (DebuggerRegistry.isEnabled()) {
            val folder = DebuggerRegistry.findItem("logInfo")
                ?: FolderItem("日志相关").also { DebuggerRegistry.addItem("logInfo", it) }
            folder.add(BoolItem("应用日志", enabled, "appLog") { _, value, _ ->
                enabled = value
                value
            })
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String, vararg outs: Any?) {
        if (enabled) {
            Log.e(limitTag(tag), formatMessage(msg, outs))
        }
    }

    // Android log tags are limited to 23 characters
    private fun limitTag(tag: String): String {
        return when {
            // A 30-character tag ending in "tag", in any case, becomes its first 19 characters
            // plus "Tag". Other long tags keep their first 22 characters.
            tag.length > 23 -> {
                return when {
                    tag.endsWith("tag", true) -> tag.substring(0, 19) + "Tag"
                    else -> tag.substring(0, 22)
                }
            }
            else -> tag
        }
    }

    @JvmStatic
    fun info(tag: String, msg: String, vararg outs: Any?) {
        if (!enabled) return

        val t = limitTag(tag)
        // If shortening changed the tag, the full tag is put in front of the message so it is
        // still visible.
        if (t == tag) {
            Log.i(tag, formatMessage(msg, outs))
        } else {
            Log.i(t, formatMessage(msg, outs, tag))
        }
    }

    private fun formatMessage(
        msg: String,
        outs: Array<out Any?>,
        prefix: String? = null
    ): String {
        val string = when (prefix) {
            null -> StringBuffer("$msg: ")
            else -> StringBuffer("$prefix $msg: ")
        }
        // Each argument follows a tab, and a null argument prints as "null", so ("load", ["a",
        // null]) gives "load: \ta\tnull".
        for (out in outs) {
            string.append("\t").append(out?.toString())
        }
        return string.toString()
    }
}
