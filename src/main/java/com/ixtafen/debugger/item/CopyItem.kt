/*
 * A long press copies value to the clipboard and shows a toast with toastTip or a default text. A
 * tap shows a dialog titled with content, holding dialogMessage or else value, or does nothing
 * when both are null.
 */
package com.ixtafen.debugger.item

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixtafen.debugger.DebugUtils
import org.json.JSONObject

internal class CopyItem internal constructor(
    content: String,
    value: String? = null,
    private val toastTip: String? = null,
    private val dialogMessage: String? = null
) : SimpleItem(content, value, onClick = {
    Toast.makeText(it.context, toastTip ?: "值已复制", Toast.LENGTH_SHORT).show()
    DebugUtils.copyToClipboard(it.context, value)
}, onClickAction = {
    (dialogMessage ?: value)?.let { msg ->
        AlertDialog.Builder(it)
                .setTitle(content)
                .setMessage(msg)
                .show()
    }
}) {
    override fun writeJson(parent: JSONObject) {
        if (toastTip == null && dialogMessage == null) {
            super.writeJson(parent)
            return
        }
        // Extra fields need a nested object, and null fields are left out, for example {"token":
        // {"value": "abc", "toastTip": "t"}}.
        parent.put(content, JSONObject().apply {
            value?.let {
                put("value", it)
            }
            toastTip?.let {
                put("toastTip", it)
            }
            dialogMessage?.let {
                put("dialogMessage", it)
            }
        })
    }
}
