/*
 * A debugger list row that shows one ObservablePref by its description or key, lets its value be
 * edited in place, and copies the value on click. bind fills the row from the loaded value or,
 * before loading, straight from the backing SharedPreferences, and installs this item as editor
 * and click listener. addToInnerGroup puts rows into a shared "inner_value" folder of
 * DebuggerRegistry.
 */
package com.ixtafen.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.item.ItemType
import com.ixtafen.pool.prefs.PrefsStore
import app.prefs.observe.ObservablePref
import org.json.JSONObject

internal class SpKeyValueItem<T>(private val target: ObservablePref<T>) : ItemType(null), TextView.OnEditorActionListener,
    View.OnClickListener {

    override fun getType(): Int = com.ixtafen.glibrary.common.R.layout.debugger_item_sp_value

    override fun createView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(com.ixtafen.glibrary.common.R.layout.debugger_item_sp_value, parent, false)
    }

    override fun bind(view: View) {
        view.setOnClickListener(this@SpKeyValueItem)
        view.findViewById<TextView>(R.id.content).text =
            (target.desc ?: target.key)
        val value = view.findViewById<EditText>(R.id.value)
        // Before loading, the stored value is read directly. The getter is chosen by the type of
        // defaultValue, and strings or any other type go through getString.
        if (target.isLoaded) {
            value.setText(target.get()?.toString())
        } else {
            val sharedPreferences = PrefsStore.getPreferences(target.spName
                ?: PrefsStore.SPF_DEFAULT)!!
            val key = target.key
            if (sharedPreferences.contains(key)) {
                value.setText(
                    when (target.defaultValue) {
                        is Int -> sharedPreferences.getInt(key, 0).toString()
                        is Boolean -> sharedPreferences.getBoolean(key, true).toString()
                        is Float -> sharedPreferences.getFloat(key, 0f).toString()
                        is Long -> sharedPreferences.getLong(key, 0L).toString()
                        else -> sharedPreferences.getString(key, "")
                    }
                )
            } else {
                // An absent key leaves the field empty, with a hint naming the default.
                value.setText(null)
                value.hint = "未初始化(默认:${target.defaultValue})"
            }
        }
        value.setOnEditorActionListener(this@SpKeyValueItem)
    }

    override fun writeJson(parent: JSONObject) {
    }

    companion object {
        fun <T> addToInnerGroup(data: SpKeyValueItem<T>) {
            if (!DebuggerRegistry.isEnabled()) return
            // The folder is created and registered on first use, and later calls reuse it. The
            // contains check keeps one row from being added twice.
            val group = DebuggerRegistry.findItem("inner_value") ?:
            FolderItem("内部参数状态").also {
                DebuggerRegistry.addItem("inner_value", it)
            }

            if (!group.contains(data)) {
                group.add(data)
            }
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action is handled. The text is parsed by the type of defaultValue: "12"
        // becomes 12 for an Int, while "abc" throws and returns false. For Boolean, any text other
        // than "true" in any case becomes false. Unsupported types return false without setting
        // anything.
        if (actionId == EditorInfo.IME_ACTION_DONE && v != null){
            v.text?.toString()?.let {
                try {
                    target.set(
                        when (target.defaultValue) {
                            is Int -> it.toInt()
                            is Boolean -> it.toBoolean()
                            is Float -> it.toFloat()
                            is Long -> it.toLong()
                            is String -> it
                            else -> return false
                        } as T
                    )
                } catch (e: Exception) {
                    return false
                }
                return true
            }
        }
        return false
    }

    override fun onClick(v: View?) {
        // Clicks count only when the view's tag is this item; the shown text is then toasted and
        // copied.
        if (v == null || v.tag != this) return
        val text = v.findViewById<EditText>(R.id.value).text.toString()
        Toast.makeText(v.context, text, Toast.LENGTH_LONG).show()
        (v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
