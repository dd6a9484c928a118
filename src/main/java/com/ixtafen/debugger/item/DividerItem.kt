/*
 * Separator line under a folder header, with no callback and nothing written to the JSON export.
 */
package com.ixtafen.debugger.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixtafen.debugger.R
import org.json.JSONObject

internal class DividerItem : ItemType(null) {

  override fun getType() = -2

  /**
   * For example, depth 2 on a density 3.0 screen gives 2 * 16 * 3 = 96px of left padding.
   */
  override fun bind(view: View) {
    // indent by 16dp per nesting level
    view.setPadding((depth * 16 * view.resources.displayMetrics.density).toInt(), 0, 0, 0)
  }

  override fun createView(parent: ViewGroup): View {
    return LayoutInflater.from(parent.context).inflate(R.layout.debugger_divider_line, parent, false)
  }

  override fun writeJson(parent: JSONObject) = Unit
}
