/*
 * Collects debug entries under one debugger folder. The folder exists only when the debugger
 * library is present and the registry is enabled, and each report method adds copyable items to
 * it.
 */
package com.ixtafen.proxy.util

import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.CopyItem
import com.ixtafen.debugger.item.FolderItem

/** inner 支持入口，用于记录常用调试信息。 */
internal object DebugReporter {
    /**
     * Evaluated once when the object initializes, so library availability is fixed for the
     * process.
     */
    private val supported = Lib.Debugger.isSupport()
    private var debugGroup: FolderItem? = null
    /**
     * When this condition fails, debugGroup stays null and every later add is skipped by the safe
     * call.
     */
    init {
        if (supported && DebuggerRegistry.isEnabled()) {
            debugGroup = FolderItem("投放/变现需求").also { DebuggerRegistry.addItem("inner_support", it) }
        }
    }
    /** 记录 Adjust 标识。 */
    fun reportAdjustIds() {
        // Returns before any add when the debugger library is absent.
        if (!supported) return
        debugGroup?.add(CopyItem("Adjust-Imei"))
        debugGroup?.add(CopyItem("Adjust-Oaid"))
    }

    /** 记录 Push Token。 */
    fun reportPushToken() {
        if (!supported) return
        debugGroup?.add(CopyItem("Adjust-PushToken"))
    }

    /** 记录渠道信息。 */
    fun reportChannels() {
        if (!supported) return
        debugGroup?.add(CopyItem("一帆-first_channel"))
        debugGroup?.add(CopyItem("一帆-latest_channel"))
    }

    /** 记录签名 HASH。 */
    fun reportSignHash() {
        if (!supported) return
        debugGroup?.add(CopyItem("一帆-sign_hash"))
    }

    /** 记录 Adjust tracker 信息。 */
    fun reportAdjustTracker() {
        if (!supported) return
        debugGroup?.add(CopyItem("一帆-adjust_tracker_name"))
        debugGroup?.add(CopyItem("一帆-adjust_id"))
    }
}
