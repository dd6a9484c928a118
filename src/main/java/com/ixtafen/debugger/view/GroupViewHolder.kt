/*
 * Binds a folder header row, indenting it by depth and turning its arrow to 0 degrees when
 * expanded or 270 when collapsed, and toggles the folder on click.
 */
package com.ixtafen.debugger.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.debugger.R
import com.ixtafen.debugger.item.FolderItem

internal class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var group: FolderItem? = null

    init {
        view.setOnClickListener(this)
    }

    fun bind(data: FolderItem) {
        group = data
        itemView.apply {
            setPadding(paddingRight * (data.depth + 1), 0, paddingRight, 0)
            findViewById<TextView>(R.id.content).text = data.title
            findViewById<ImageView>(R.id.arrow).rotation = if (data.isExpanded) 0F else 270F
        }
    }

    override fun onClick(v: View?) {
        val group = this.group ?: return
        if (group.isDisallowFolding) {
            return
        }

        val adapter = group.adapter
        // The nested count is refreshed before the toggle so count matches the rows being added or
        // removed.
        if (adapter is DebuggerAdapter) {
            adapter.updateItemCount()
        }
        // Children plus the trailing divider
        val count = adapter.itemCount + 1
        group.isExpanded = !group.isExpanded

        // Reported on the child adapter at 0 to count - 1, which a parent GroupObserver maps to
        // the rows below the header.
        if (group.isExpanded) {
            adapter.notifyItemRangeInserted(0, count)
        } else {
            adapter.notifyItemRangeRemoved(0, count)
        }
    }
}
