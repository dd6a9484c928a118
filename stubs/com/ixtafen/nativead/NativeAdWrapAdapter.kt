// Stand-in for the native-ad library's NativeAdWrapAdapter (com.ixtafen.nativead), which is not served here:
// it passes the wrapped list's items through and never adds an ad row.
package com.ixtafen.nativead

import android.app.Activity
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter to put native ad rows among its items. Ad rows are only added for loaded
 * native ads; none is loaded in this build, so the list shows the wrapped items unchanged and
 * positions map one to one.
 */
class NativeAdWrapAdapter<VH : RecyclerView.ViewHolder> private constructor(
    private val activity: Activity,
    private val inner: RecyclerView.Adapter<VH>,
    @LayoutRes private val adLayout: Int,
    private val startPosition: Int,
    private val adLayoutParams: RecyclerView.LayoutParams?,
    private val layoutParams: RecyclerView.LayoutParams?
) : RecyclerView.Adapter<VH>() {
    private var adEnabled = false
    private val loadedAds = ArrayList<Int>()

    init {
        setHasStableIds(inner.hasStableIds())
        inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(start: Int, count: Int) = notifyItemRangeChanged(start, count)
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) = notifyItemRangeChanged(start, count, payload)
            override fun onItemRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start, count)
            override fun onItemRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start, count)
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) = notifyDataSetChanged()
        })
    }

    fun setAdEnabled(enabled: Boolean) {
        adEnabled = enabled
    }

    fun disableAds() {
        adEnabled = false
        if (loadedAds.isNotEmpty()) {
            loadedAds.clear()
            notifyDataSetChanged()
        }
    }

    /** The wrapped adapter's position of a list position. */
    fun getRealPosition(position: Int): Int = position - loadedAds.count { it < position }

    override fun getItemCount(): Int = inner.itemCount + loadedAds.size

    override fun getItemViewType(position: Int): Int = inner.getItemViewType(getRealPosition(position))

    override fun getItemId(position: Int): Long = inner.getItemId(getRealPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = inner.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = inner.onBindViewHolder(holder, getRealPosition(position))

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) =
        inner.onBindViewHolder(holder, getRealPosition(position), payloads)

    override fun onViewRecycled(holder: VH) = inner.onViewRecycled(holder)

    override fun onViewAttachedToWindow(holder: VH) = inner.onViewAttachedToWindow(holder)

    override fun onViewDetachedFromWindow(holder: VH) = inner.onViewDetachedFromWindow(holder)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = inner.onAttachedToRecyclerView(recyclerView)

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = inner.onDetachedFromRecyclerView(recyclerView)

    class Builder(private val activity: Activity, private val adapter: RecyclerView.Adapter<*>, @LayoutRes private val adLayout: Int) {
        private var startPosition = 0
        private var adLayoutParams: RecyclerView.LayoutParams? = null
        private var layoutParams: RecyclerView.LayoutParams? = null

        /** Ads go after this many leading items (e.g. headers). */
        fun startPosition(position: Int) = apply { startPosition = position }

        fun adLayoutParams(params: RecyclerView.LayoutParams) = apply { adLayoutParams = params }

        fun layoutParams(params: RecyclerView.LayoutParams) = apply { layoutParams = params }

        /** Full-width ad rows with wrapped height. */
        fun withDefaults() = apply {
            adLayoutParams = adLayoutParams ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        @Suppress("UNCHECKED_CAST")
        fun build(): NativeAdWrapAdapter<RecyclerView.ViewHolder> = NativeAdWrapAdapter(
            activity, adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>, adLayout, startPosition, adLayoutParams, layoutParams)
    }
}
