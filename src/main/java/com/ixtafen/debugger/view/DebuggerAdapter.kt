/*
 * Flattens a list of items into RecyclerView rows, where each FolderItem gives a header row and,
 * while expanded, its child adapter's rows followed by a divider row. Each position is resolved by
 * walking the list from the start, in the same way in getItemViewType and onBindViewHolder. View
 * types are fixed negative codes or indices into viewTypeList, which records who creates each
 * view. GroupObserver forwards child changes using header positions that getItemViewType records.
 */
package com.ixtafen.debugger.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.debugger.R
import com.ixtafen.debugger.item.BaseItem
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.item.ItemType

internal class DebuggerAdapter(private val list: Collection<BaseItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Cached row count returned by getItemCount; it changes only in updateItemCount.
     */
    private var itemCount = 0
    /**
     * Header row position of each folder, filled only for folders that getItemViewType has walked
     * past.
     */
    private val groupPositions = HashMap<FolderItem, Int>(list.size)
    /**
     * Per item, maps a type from a child adapter or a non-ItemType item to its index in
     * viewTypeList.
     */
    private var nestedViewTypes = HashMap<BaseItem, HashMap<Int, Int>>()
    /**
     * Indexed by view type; each entry names the item that creates the view and the type to pass
     * on to it.
     */
    private var viewTypeList = ArrayList<Pair<BaseItem, Int>>()
    /**
     * Maps an ItemType's own type to its viewTypeList index, so all items sharing a type share one
     * view type.
     */
    private var itemViewTypes = HashMap<Int, Int>(0)

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateItemCount()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                updateItemCount()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateItemCount()
            }
        })
    }

    fun updateItemCount() {
        // Each item counts one row and each expanded folder adds its children plus a divider: a
        // plain item and an expanded folder with three children give 2 + (3 + 1) = 6 rows. Nested
        // DebuggerAdapters are refreshed first so their cached counts are current.
        itemCount = list.size + list.run {
            var itemCount = 0
            forEach {
                if (it is FolderItem) {
                    if (it.isExpanded) {
                        val adapter = it.adapter
                        if (adapter is DebuggerAdapter) {
                            adapter.updateItemCount()
                        }
                        itemCount += adapter.itemCount + 1
                    }
                }
            }
            return@run itemCount
        }
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // itemPosition counts down as rows are passed and reaches 0 at the row being asked for.
        var itemPosition = position
        items@ for (it in list) {
            // -1 is a group header, -2 the divider closing an expanded group
        }
        list.forEach {
            if (it is FolderItem) {
                // The observer is registered only the first time a folder is seen.
                if (groupPositions[it] == null) {
                    it.adapter.registerAdapterDataObserver(GroupObserver(it))
                }
                // Rows already passed equal the header position: for position 4 with a plain item
                // then this folder, itemPosition is 3 here, so the header is row 1.
                groupPositions[it] = position - itemPosition
                if (itemPosition == 0) {
                    return -1
                } else if (it.isExpanded) {
                    itemPosition--
                    val adapter = it.adapter
                    val itemCount = adapter.itemCount
                    if (itemPosition < itemCount) {
                        val itemType = adapter.getItemViewType(itemPosition)
                        // Types listed by ItemType.getTypes() from a nested DebuggerAdapter pass
                        // through; any other child type gets its own viewTypeList slot for this
                        // folder, so it cannot clash with this adapter's types.
                        return if (adapter is DebuggerAdapter && ItemType.getTypes().contains(itemType)) {
                            itemType
                        } else {
                            val types = nestedViewTypes[it] ?: HashMap<Int, Int>().apply {
                                nestedViewTypes[it] = this
                            }
                            (types[itemType] ?: viewTypeList.size.apply {
                                types[itemType] = this
                                viewTypeList.add(it to itemType)
                            })
                        }
                    }
                    // In the example above, position 5 has 3 left after the header, and
                    // subtracting 3 children leaves 0, the divider.
                    itemPosition -= itemCount
                    if (itemPosition == 0) {
                        return -2
                    }
                }
            } else {
                if (itemPosition == 0) {
                    val type: Int
                    val types: HashMap<Int, Int>
                    if (it is ItemType) {
                        type = it.getType()
                        types = itemViewTypes
                    } else {
                        type = 0
                        types = nestedViewTypes[it] ?: HashMap<Int, Int>().apply {
                            nestedViewTypes[it] = this
                        }
                    }
                    return types[type] ?: viewTypeList.size.apply {
                        types[type] = this
                        viewTypeList.add(it to type)
                    }
                }
            }
            itemPosition--
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var itemPosition = position
        list.forEach {
            if (it is FolderItem) {
                if (itemPosition == 0) {
                    (holder as? GroupViewHolder)?.bind(it)
                    return
                } else if (it.isExpanded) {
                    itemPosition--
                    val group = it.adapter
                    val count = group.itemCount
                    if (itemPosition < count) {
                        it.adapter.onBindViewHolder(holder, itemPosition)
                        return
                    }
                    itemPosition -= count
                    if (itemPosition == 0) {
                        it.divider.render(holder.itemView)
                        return
                    }
                }
            } else {
                if (itemPosition == 0) {
                    it.render(holder.itemView)
                    return
                }
            }
            itemPosition--
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            -2 -> SimpleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debugger_divider_line, parent, false))
            -3 -> SimpleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_simple, parent, false))
            -4 -> SimpleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_value, parent, false))
            -5 -> SimpleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_bool, parent, false))
            -1 -> GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.debugger_item_group, parent, false))
            else -> {
                // Types not recorded in viewTypeList fall back to a holder around an empty View.
                if (viewType in viewTypeList.indices) {
                    viewTypeList[viewType].run {
                        if (first is FolderItem) {
                            (first as FolderItem).adapter.onCreateViewHolder(parent, second)
                        } else {
                            SimpleViewHolder(first.createView(parent))
                        }
                    }
                } else {
                    SimpleViewHolder(View(parent.context))
                }
            }
        }
    }

    /**
     * Child position i maps to header position + 1 + i; events for a group whose header position
     * is not yet recorded are dropped, except a full change.
     */
    inner class GroupObserver(private val group: FolderItem) : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            this@DebuggerAdapter.notifyDataSetChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            groupPositions[group]?.let {
                this@DebuggerAdapter.notifyItemRangeChanged(it + positionStart + 1, itemCount)
            }
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            groupPositions[group]?.let {
                this@DebuggerAdapter.notifyItemRangeChanged(it + positionStart + 1, itemCount, payload)
            }
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            groupPositions[group]?.let {
                // The header row is rebound as well, which updates its arrow after a fold or
                // unfold.
                this@DebuggerAdapter.notifyItemChanged(it)
                this@DebuggerAdapter.notifyItemRangeInserted(it + positionStart + 1, itemCount)
            }
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            groupPositions[group]?.let {
                for (i in 0 until itemCount) {
                    this@DebuggerAdapter.notifyItemMoved(it + fromPosition + 1 + i, it + toPosition + 1 + i)
                }
            }
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            groupPositions[group]?.let {
                this@DebuggerAdapter.notifyItemChanged(it)
                this@DebuggerAdapter.notifyItemRangeRemoved(it + positionStart + 1, itemCount)
            }
        }
    }
}
