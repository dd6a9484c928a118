/*
 * Holds a labelled value of type T that the user edits as text in a list row, optionally kept in
 * DebuggerRegistry.valueCache under storageKey. Typed text is turned into T by call, and each
 * change passes through onChange, whose non-null result replaces the proposed value before it is
 * cached. On creation a differing cached value is applied through the same path.
 */
package com.ixtafen.debugger.item

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.R
import org.json.JSONObject

internal open class ValueItem<T>(
        val content: String,
        value: T,
        private val call: (String) -> T,
        private val storageKey: String? = null,
        clickListener: ((View) -> Unit)? = null,
        private val onChange: ((Context?, T, T) -> T?)? = null
) : ItemType(clickListener), TextView.OnEditorActionListener {

    var value: T = value
        private set

    init {
        // Restore the stored value, read as the type of the current value
        if (storageKey != null) {
            DebuggerRegistry.valueCache.getEntry(storageKey, true).let {
                if (it.value != null && it.value != value) {
                    // The branch follows the runtime type of the initial value, so an item that
                    // started as an Int reads the cache with asInteger; other types are parsed
                    // from the cached string with call.
                    when (this.value) {
                        is Boolean -> it.asBoolean()
                        is Int -> it.asInteger()
                        is Long -> it.asLong()
                        is Float -> it.asFloat()
                        is Double -> it.asDouble()
                        is String -> it.asString()
                        else -> it.asString()?.let(call)
                    }?.apply {
                        @Suppress("UNCHECKED_CAST")
                        this@ValueItem.applyValue(this as T)
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is String) {
            other == content
        } else {
            other is ValueItem<*> && content == other.content
        }
    }

    /**
     * -4 is the view type for which DebuggerAdapter.onCreateViewHolder inflates the same
     * debugger_item_value layout that createView uses.
     */
    override fun getType() = -4

    fun getKey(): String = content

    override fun bind(view: View) {
        view.apply {
            // Indents by the right padding once per nesting level plus one: with paddingRight 16
            // and depth 1 the left padding is 32.
            setPadding(paddingRight * (depth + 1), 0, paddingRight, 0)
            findViewById<TextView>(R.id.content).text = "$content:"

            val valueView = findViewById<EditText>(R.id.value)
            valueView.setText(value.toString())
            valueView.setOnEditorActionListener(this@ValueItem)
        }
    }

    override fun createView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_value, parent, false)
    }

    override fun writeJson(parent: JSONObject) {
        parent.put(content, value)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE && v != null) {
            v.text?.toString()?.apply {
                v.clearFocus()
                updateValue(v.context, call(this))
                // Rewrites the field from value, so it shows the result of onChange rather than
                // the raw typed text.
                v.setText(value.toString())
                return true
            }
        }
        return false
    }

    fun updateValue(context: Context, newValue: T) {
        // Equal values return early, so onChange runs and the cache is written only on a real
        // change.
        if (newValue == value) {
            return
        }

        // A null result from onChange keeps newValue: with value 5 and newValue 7, onChange
        // returning null gives 7, returning 3 gives 3.
        value = onChange?.invoke(context, newValue, value) ?: newValue
        if (storageKey != null) {
            DebuggerRegistry.valueCache.put(storageKey, value as Any)
        }
    }

    fun applyValue(newValue: T) {
        if (newValue == value) {
            return
        }

        value = onChange?.invoke(null, newValue, value) ?: newValue
        if (storageKey != null) {
            DebuggerRegistry.valueCache.put(storageKey, value as Any)
        }
    }

}
