/*
 * Adds a numeric view type to rows, and the companion lists the five codes.
 */
package com.ixtafen.debugger.item

import android.view.View

internal abstract class ItemType(clickListener: ((View) -> Unit)?) : BaseItem(clickListener) {

  companion object {
    private val types = intArrayOf(-1, -2, -3, -4, -5)
    fun getTypes() = types
  }

  abstract fun getType(): Int

}
