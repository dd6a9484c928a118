/*
 * Builds a debug-only panel for online parameters, and keeps one row per parameter key in step
 * with the values the SDK resolves. The panel is built only when the build is debuggable and the
 * debugger registry is enabled. The object's init registers a folder holding a log toggle, a
 * "modify parameters" switch and a key lookup dialog, and it adds a batch JSON import to an
 * existing "appInfo" folder. Edits from the dialogs and from ConfigItem rows go to
 * DebuggerRegistry.valueCache under "config_" plus the key, and isRemoteConfigEnabled reports
 * whether the switch is on. updateConfig works only after init has created the folder.
 */
package com.ixtafen.config.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.EwConfigSDK.ValueSource
import com.ixtafen.config.log.ConfigLogger
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.source
import com.ixtafen.config.remote.string
import com.ixtafen.config.util.SdkSettings
import com.ixtafen.debugger.DebugUtils
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.item.SimpleItem
import com.fineboost.sdk.cconfig.YFRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.umeng.cconfig.UMRemoteConfig
import org.json.JSONException
import org.json.JSONObject

internal object ConfigDebugger {
    /**
     * Returns the object itself, for callers that expect a singleton accessor.
     */
    val instance get() = this

    /**
     * Set only from init, so it stays null when the panel is not built; ConfigItem and
     * isRemoteConfigEnabled read its value.
     */
    var configSwitch: BoolItem? = null
        private set
    private var debugGroup: FolderItem? = null
    /**
     * Display names and descriptions keyed by parameter key, read by ConfigItem for labels,
     * dialogs and JSON export; a key with no entry falls back to the raw key.
     */
    val paramDescs = HashMap<String, ParamDesc>()

    init {
        // Both conditions are checked once, when the object is first used; enabling the registry
        // later does not build the panel.
        if (SdkSettings.isDebuggable() && DebuggerRegistry.isEnabled()) {
            val group = FolderItem("在线参数")
            debugGroup = group
            DebuggerRegistry.addItem("app_config", group)
            // 开启日志
            group += BoolItem("在线参数日志开关", ConfigLogger.isDebugging(), "config_log", {
                val adbStr = "adb shell setprop debug.ewanalytics.config.log true"
                val msg = buildString {
                    append("过滤规则--").appendLine("tag:EwAnalyticsLog-Config")
                    append("或者输入").appendLine(adbStr)
                }
                AlertDialog.Builder(it.context)
                    .setTitle("在线参数日志开关")
                    .setMessage(msg)
                    .setPositiveButton("复制tag", { _,_ ->
                        val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip label is null; only the filter text reaches the clipboard.
                        val clip = ClipData.newPlainText(null, "tag:EwAnalyticsLog-Config")
                        clipboard.setPrimaryClip(clip)
                    })
                    .setNegativeButton("复制adb", { _: DialogInterface, _: Int ->
                        val clipboard = it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(null, adbStr)
                        clipboard.setPrimaryClip(clip)
                    })
                    .show()
            }, { _, yesOrNo, _ ->
                ConfigLogger.forceEnable(yesOrNo)
                yesOrNo
            })
            // 修改在线参数开关
            val switchItem = BoolItem("修改在线参数", false, "config_switch")
            group += switchItem
            // 获取指定参数的值及来源
            group += SimpleItem("获取指定参数", onClickAction = {
                DebugUtils.createEditText(it).let { editText ->
                    AlertDialog.Builder(it)
                        .setTitle("输入需要获取的参数key")
                        .setView(editText)
                        .setPositiveButton("获取", { _, _ ->
                            val key = editText.text.toString().trim()
                            if (key.isNotBlank()) {
                                val config = EwConfigSDK.getParam(key)
                                // Maps the SDK's resolved source to a label, e.g. a key overridden
                                // through adb shows "ADB限定值 --> value".
                                val sourceTip = when(config.source) {
                                    ValueSource.STATIC -> "应用内默认值"
                                    ValueSource.LOCAL -> "上次使用值"
                                    ValueSource.REMOTE -> "服务器返回值"
                                    ValueSource.FORCE_APP -> "应用内限定值"
                                    ValueSource.FORCE_REMOTE -> "服务器限定值"
                                    ValueSource.FORCE_ADB -> "ADB限定值"
                                    ValueSource.FORCE_DEBUG -> "调试限定值"
                                }
                                Toast.makeText(it, "$sourceTip --> ${config.string}", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(it, "无效key", Toast.LENGTH_SHORT).show()
                            }
                        })
                        .setNegativeButton("firebase直取", { _, _ ->
                            val key = editText.text.toString().trim()
                            if (key.isNotBlank()) {
                                // Reads Firebase directly, outside the SDK's own resolution, so
                                // the two buttons can be compared for the same key.
                                val value = FirebaseRemoteConfig.getInstance().getValue(key)
                                val sourceTip = when(value.source) {
                                    FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "系统默认值"
                                    FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "应用内默认值"
                                    FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "服务器返回值"
                                    else -> "未知"
                                }
                                Toast.makeText(it, "$sourceTip --> ${value.asString()}", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(it, "无效key", Toast.LENGTH_SHORT).show()
                            }
                        })
                        .show()
                }
            })
            // Assigned after the lookup item, so the switch is published only once the folder is
            // complete.
            configSwitch = switchItem

            // 批量写入json中的参数
            DebuggerRegistry.findItem("appInfo")?.run {
                this += SimpleItem("批量修改在线参数(ABTest)", onClickAction = {
                    DebugUtils.createEditText(it).let { editText ->
                        AlertDialog.Builder(it)
                            .setTitle("输入配置的json")
                            .setView(editText)
                            .setNegativeButton("取消", null)
                            .setPositiveButton("配置", { _, _ ->
                                val jsonStr = editText.text.toString().trim()
                                if (jsonStr.isNotBlank()) {
                                    val jsonObj = try {
                                        JSONObject(jsonStr)
                                    } catch (e: JSONException) {
                                        Toast.makeText(it, "无效json", Toast.LENGTH_SHORT).show()
                                        // Invalid JSON aborts the whole action, so no key is
                                        // written.
                                        return@setPositiveButton
                                    }
                                    // Each top-level key becomes a "config_" entry holding the
                                    // value's string form, e.g. {"a":1,"b":{"x":2}} stores "1"
                                    // under config_a and {"x":2} under config_b, and the modify
                                    // switch is turned on as well.
                                    jsonObj.keys().forEach {
                                        // Entries for which opt gives null are skipped.
                                        val obj = jsonObj.opt(it)?: return@forEach
                                        DebuggerRegistry.valueCache.put("config_$it", obj.toString())
                                        configSwitch?.applyValue(true)
                                    }
                                }
                            })
                            .show()
                    }
                })
            }
        }
    }

    /**
     * Creates or refreshes the row for a key with its latest resolved value.
     */
    fun updateConfig(key: String, value: ConfigValue) {
        if (!SdkSettings.isDebuggable()) return
        // Nothing to update when init did not build the folder.
        debugGroup?: return
        // The key string is passed into ConfigItem.equals, which matches on configKey; a match
        // that is not a ConfigItem counts as no match, and a new row is added.
        debugGroup?.find { it.equals(key) }?.takeIf { it is ConfigItem }?.run {
            val item = this as ConfigItem
            item.configValue = value
        } ?: debugGroup?.run {
            this += ConfigItem(key, value)
        }
    }

    fun addUmengVersionItem() {
        if (SdkSettings.isDebuggable() && DebuggerRegistry.isEnabled()) {
            // Reuses the shared "app_lib" folder or creates it, so either version method can run
            // first.
            var group = DebuggerRegistry.findItem("app_lib")
            if (group == null) {
                group = FolderItem("依赖库信息")
                DebuggerRegistry.addItem("app_lib", group)
            }
            group.add(SimpleItem("友盟在线参数(abtest)--${UMRemoteConfig.getVersion()}"))
        }
    }

    fun addYfVersionItem() {
        if (SdkSettings.isDebuggable() && DebuggerRegistry.isEnabled()) {
            var group = DebuggerRegistry.findItem("app_lib")
            if (group == null) {
                group = FolderItem("依赖库信息")
                DebuggerRegistry.addItem("app_lib", group)
            }
            group.add(SimpleItem("一帆在线参数--${YFRemoteConfig.getVersion()}"))
        }
    }

    /**
     * True only in a debuggable build whose modify switch exists and is on; a null switch counts
     * as off.
     */
    fun isRemoteConfigEnabled() = SdkSettings.isDebuggable() && ConfigDebugger.configSwitch?.value == true
}
