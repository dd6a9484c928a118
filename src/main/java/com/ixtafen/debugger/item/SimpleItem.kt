/*
 * Label/value row. bind shows "content:" and the value, or just content when value is null. A tap
 * either runs onClickAction or shows the value in a dialog, copying it first when copyable. The
 * constructor's onClick goes to BaseItem as the long-press callback. Items compare equal by
 * content, also against a bare string.
 */
package com.ixtafen.debugger.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtafen.debugger.DebugUtils
import com.ixtafen.debugger.R
import org.json.JSONObject

internal open class SimpleItem internal constructor(
    val content: String,
    var value: String? = null,
    private val copyable: Boolean = false,
    onClick: ((View) -> Unit)? = null,
    private val onClickAction: ((Context) -> Unit)? = null
) : ItemType(onClick), View.OnClickListener {

    override fun equals(other: Any?): Boolean {
        if (other is String) {
            return other == content
        }
        return other is SimpleItem && content == other.content
    }

    override fun getType() = -3

    @SuppressLint("SetTextI18n")
    override fun bind(view: View) {
        view.setPadding(view.paddingRight * (depth + 1), 0, view.paddingRight, 0)
        view.setOnClickListener(this)
        // The value text is cleared explicitly because the view may be reused from a row that had
        // a value.
        if (value == null) {
            view.findViewById<TextView>(R.id.content).text = content
            view.findViewById<TextView>(R.id.value).text = ""
        } else {
            view.findViewById<TextView>(R.id.content).text = "$content:"
            view.findViewById<TextView>(R.id.value).text = value
        }
    }

    override fun createView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_simple, parent, false)
    }

    override fun writeJson(parent: JSONObject) {
        // With a null value, org.json's put removes the key, so such a row doesn't appear in the
        // export.
        parent.put(content, value)
    }

    override fun onClick(v: View?) {
        if (v == null || v.tag != this) return
        // onClickAction takes precedence, so the dialog and copy below are skipped.
        if (onClickAction != null) {
            onClickAction.invoke(v.context)
            return
        }

        // With no value, a tap shows nothing.
        val message = value ?: return
        val sb = StringBuilder()
        sb.append(message)
        if (copyable) {
            sb.append('\n').append("(值已复制)")
            DebugUtils.copyToClipboard(v.context, message)
        }
        AlertDialog.Builder(v.context)
                .setTitle(content)
                .setMessage(sb.toString())
                .show()
    }

}
