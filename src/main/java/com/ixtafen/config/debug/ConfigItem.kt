/*
 * Shows one online parameter as a debugger row with its value and where that value came from, and
 * lets a user edit, inspect or copy it. ConfigDebugger creates and refreshes these rows. A click
 * edits the value only while the "modify" switch is on, storing it in DebuggerRegistry.valueCache
 * under "config_" plus the key, the same place the batch import writes to. Labels and JSON export
 * use ConfigDebugger.paramDescs when it has an entry for the key.
 */
package com.ixtafen.config.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtafen.analytics.config.R
import com.ixtafen.config.EwConfigSDK.ValueSource
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.source
import com.ixtafen.config.remote.string
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.ItemType
import org.json.JSONObject

internal class ConfigItem(
    val configKey: String,
    var configValue: ConfigValue
) : ItemType(null), View.OnClickListener {

    init {
        // Editing needs the switch on; otherwise only a notice is shown.
        clickCallback = {
            val context = it.context
            if (ConfigDebugger.configSwitch?.value == true) {
                val editText = LayoutInflater.from(context).inflate(R.layout.debugger_conifg_edit_dialog, null) as EditText
                val lastValue = configValue.string?.trim()
                editText.setText(configValue.string)
                AlertDialog.Builder(context)
                    .setTitle("修改在线参数值-重启后生效")
                    .setView(editText)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("修改", { _, _ ->
                        val newValue = editText.text.toString().trim()
                        // Compares the trimmed text with the trimmed old value, so "5 " against
                        // "5" writes nothing and unchanged values are not cached.
                        if (newValue != lastValue) {
                            DebuggerRegistry.valueCache.put("config_$configKey", newValue)
                        }
                    })
                    .show()
            } else {
                AlertDialog.Builder(context).setMessage("需先开启\"修改在线参数\"方可修改")
                    .show()
            }
        }
    }

    /**
     * Equality by key also accepts a plain String, which lets ConfigDebugger.updateConfig find a
     * row by its key.
     */
    override fun equals(other: Any?) = when (other) {
        is String -> configKey == other
        is ConfigItem -> configKey == other.configKey
        else -> false
    }

    override fun bind(viewHolder: View) {
        viewHolder.apply {
            // Indents by the right padding once per nesting level plus one, e.g. a right padding
            // of 16 at depth 1 gives a left padding of 32.
            setPadding(paddingRight * (depth + 1), 0, paddingRight, 0)
            setOnClickListener(this@ConfigItem)
            setOnLongClickListener(this@ConfigItem)
            findViewById<TextView>(R.id.content)?.text =
                "${ConfigDebugger.paramDescs[configKey]?.name ?: "\"$configKey\""}:"
            // Only three sources get their own suffix; every forced source is shown as a limited
            // value.
            findViewById<TextView>(R.id.value)?.text =
                "${configValue.string}${when(configValue.source) {
                    ValueSource.STATIC -> "(默认值)"
                    ValueSource.REMOTE -> "(服务端值)"
                    ValueSource.LOCAL -> "(上次值)"
                    else -> "(限定值)"
                }}"
        }
    }

    override fun createView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_config, parent, false)
    }

    /**
     * With a description entry the key maps to an object of name, value and desc; without one it
     * maps straight to the value string.
     */
    override fun writeJson(parent: JSONObject) {
        ConfigDebugger.paramDescs[configKey]?.run {
            val obj = JSONObject()
            obj.put("name", name)
            obj.put("value", configValue.string)
            obj.put("desc", desc)
            parent.put(configKey, obj)
        } ?: run {
            parent.put(configKey, configValue.string)
        }
    }

    /**
     * Fixed view type for this kind of row, paired with the layout from createView.
     */
    override fun getType(): Int {
        return 1
    }

    override fun onClick(v: View?) {
        // Ignores views whose tag is not this item.
        if (v == null || v.tag != this) return
        val builder = AlertDialog.Builder(v.context)
        val msg = buildString {
            append("key：\t").appendLine(configKey)
            append("值：\t").appendLine(configValue.string)
            append("值来源：\t").appendLine(when(configValue.source) {
                ValueSource.STATIC-> "应用内默认值"
                ValueSource.REMOTE -> "服务器返回值"
                ValueSource.LOCAL -> "上次使用值"
                ValueSource.FORCE_APP -> "应用内限定值"
                ValueSource.FORCE_REMOTE -> "服务器限定值"
                ValueSource.FORCE_ADB -> "ADB限定值"
                ValueSource.FORCE_DEBUG -> "调试限定值"
            })
            ConfigDebugger.paramDescs[configKey]?.run {
                builder.setTitle(name)
                if (desc != null) {
                    append("说明：\t").appendLine(desc)
                }
            }
            append("(值已复制到粘贴板)")
        }
        builder.setMessage(msg).show()
        // 自动拷贝值到剪切板
        val clipboard = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets configValue.toString(), not the string form shown in the dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, configValue.toString()))
    }
}
