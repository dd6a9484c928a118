/*
 * Folder node that groups child items under a title and exposes them as a List by delegating to
 * children. add gives each child a depth one deeper, and the BaseItem depth setter pushes that
 * further down nested folders. isExpanded can be toggled unless folding is disallowed, which keeps
 * the folder expanded. writeJson exports the subtree as a JSON object keyed by the title.
 */
package com.ixtafen.debugger.item

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.debugger.view.DebuggerAdapter
import org.json.JSONObject

internal class FolderItem internal constructor(
    title: String,
    expand: Boolean = false,
    disallowFolding: Boolean = false,
    adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
) : BaseItem(null), List<BaseItem> {

    /**
     * The BaseItem depth setter gives the divider the folder's own depth, not depth + 1.
     */
    internal val divider = DividerItem()
    private val children = ArrayList<BaseItem>()

    internal var title = title
        set(value) {
            field = value
        }

    /**
     * Writes are ignored when folding is disallowed, so such a folder stays expanded as set in
     * init.
     */
    internal var isExpanded = false
        set(value) {
            if (!this.isDisallowFolding) {
                field = value
            }
        }

    init {
        // runs before disallowFolding is assigned, so the initial state is always stored
        isExpanded = disallowFolding || expand
    }

    val isDisallowFolding = disallowFolding

    /**
     * When no adapter is passed, this defaults to a DebuggerAdapter built over this folder.
     */
    val adapter = adapter ?: DebuggerAdapter(this)

    /**
     * Matches another folder with the same title or a bare title string, which lets containsTitle
     * compare children against a string.
     */
    override fun equals(other: Any?): Boolean {
        if (other is String) {
            return other == title
        }
        return other is FolderItem && title == other.title
    }

    override val size: Int
        get() = children.size

    override fun contains(element: BaseItem): Boolean = children.contains(element)

    override fun containsAll(elements: Collection<BaseItem>): Boolean = children.containsAll(elements)

    override fun get(index: Int): BaseItem {
        return children[index]
    }

    override fun indexOf(element: BaseItem): Int = children.indexOf(element)

    override fun isEmpty(): Boolean = children.isEmpty()

    override fun iterator(): MutableIterator<BaseItem> = children.iterator()

    override fun lastIndexOf(element: BaseItem): Int = children.lastIndexOf(element)

    override fun listIterator(): MutableListIterator<BaseItem> {
        return children.listIterator()
    }

    override fun listIterator(index: Int): MutableListIterator<BaseItem> {
        return children.listIterator(index)
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<BaseItem> {
        return children.subList(fromIndex, toIndex)
    }

    /**
     * @return true when the title already exists
     */
    fun containsTitle(element: String) = children.any { it.equals(element) }

    /**
     * Depth is assigned before insertion, so a nested folder's subtree is already renumbered when
     * it lands in the list.
     */
    fun add(index: Int, value: BaseItem) {
        value.depth = depth + 1
        return children.add(index, value)
    }

    fun add(value: BaseItem): Boolean {
        value.depth = depth + 1
        return children.add(value)
    }

    operator fun plusAssign(value: BaseItem) {
        add(value)
    }

    override fun bind(view: View) = Unit

    override fun createView(parent: ViewGroup): View = View(parent.context)

    override fun writeJson(parent: JSONObject) {
        // JSONObject.put replaces existing keys, so when two children share a key only the last
        // one is kept.
        parent.put(title, JSONObject().apply {
            children.forEach {
                it.writeJson(this)
            }
        })
    }

}
