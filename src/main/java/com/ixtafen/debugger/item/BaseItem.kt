/*
 * Common base for debugger rows: render tags a view with its item, attaches the optional callback
 * to long presses, then lets the subclass bind the view. Setting depth on a folder passes it to
 * the folder's divider and, one level deeper, to every child.
 */
package com.ixtafen.debugger.item

import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

internal abstract class BaseItem(
  protected var clickCallback: ((View) -> Unit)?
) : View.OnLongClickListener {

  var depth = 0
    set(value) {
      field = value
      if (this is FolderItem) {
        divider.depth = value
        forEach {
          it.depth = value + 1
        }
      }
    }

  abstract fun createView(parent: ViewGroup): View

  protected abstract fun bind(view: View)

  abstract fun writeJson(parent: JSONObject)

  fun render(view: View) {
    view.tag = this
    clickCallback?.let {
      view.setOnLongClickListener(this)
    }
    bind(view)
  }

  override fun onLongClick(v: View?): Boolean {
    val listener = clickCallback
    // The tag check keeps a reused view's stale listener from firing another item's callback.
    if (v != null && v.tag == this && listener != null) {
      listener.invoke(v)
      return true
    } else {
      return false
    }
  }
}
