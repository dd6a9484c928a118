/*
 * Switch row for a boolean value. bind fills the label and the switch, and tapping the row sets
 * the switch to the opposite of value. The switch's change listener then passes the new state to
 * updateValue, and the switch is set back if value didn't change.
 */
package com.ixtafen.debugger.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.ixtafen.debugger.R

internal class BoolItem internal constructor(
    content: String,
    value: Boolean,
    storageKey: String? = null,
    onClick: ((View) -> Unit)? = null,
    onChange: ((Context?, value: Boolean, isClick: Boolean) -> Boolean)? = null
) : ValueItem<Boolean>(
    content, value, String::toBoolean, storageKey, onClick, onChange
), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    override fun getType() = -5

    @SuppressLint("SetTextI18n")
    override fun bind(view: View) {
        // Right padding is never changed here, so it serves as the indent unit. With 16px right
        // padding and depth 2, the left padding becomes 48px, and rebinding never compounds it.
        view.setPadding(view.paddingRight * (depth + 1), 0, view.paddingRight, 0)
        view.findViewById<TextView>(R.id.content).text = "$content:"
        view.setOnClickListener(this)
        view.findViewById<SwitchCompat>(R.id.value).apply {
            // The listener is detached while isChecked is set, so binding doesn't report a change.
            setOnCheckedChangeListener(null)
            isChecked = value
            setOnCheckedChangeListener(this@BoolItem)
        }
    }

    override fun createView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_bool, parent, false)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // This also returns early when the revert below re-fires this listener with the stored
        // value.
        if (isChecked == value) return
        val context = buttonView?.context ?: return
        updateValue(context, isChecked)
        // the change was rejected: put the switch back to the stored value
        if (value != isChecked) buttonView?.isChecked = value
    }

    override fun onClick(v: View?) {
        if (v == null || v.tag != this) return
        v.findViewById<SwitchCompat>(R.id.value).apply {
            isChecked = !value
        }
    }

}
