/*
 * Shows Training items as a grid of square cells: four columns on large screens, three otherwise,
 * with the cell side computed once from the display width. setData must run first, since it stores
 * the list, installs the adapter and adds the spacing decoration; updateItems then swaps the list
 * and asks that adapter to redraw. Each bound cell shows either a thumbnail loaded through
 * BitmapLoader or a text looked up in AppSettings.stringMap by the item key. Taps on a cell's mask
 * view reach the outer onClick through the tag set in bind, which checks the position against the
 * list and forwards it to listener.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.listener.ItemClickListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Training
import com.my.fast.scan.R
import image.cache.BitmapLoader
import view.target.PathTarget

class TrainingRecyclerView : RecyclerView, View.OnClickListener {
    /**
     * The same value drives both the GridLayoutManager and the cell size, so the column count and
     * the cell width always agree.
     */
    private val spanCount: Int =
        if (ScreenSizeChecker.isLargeScreen(this.context)) {
            4
        } else {
            3
        }
    private val itemMargin = resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
    /**
     * Uses the full display width rather than this view's own width. For a 1080 px screen, 3
     * columns and an 18 px margin: (1080 - 2 * 4 * 18) / 3 = 312 px per side.
     */
    private val itemSize: Int = (resources.displayMetrics.widthPixels - 2 * (1 + spanCount) * itemMargin) / spanCount
    private var items: List<Training>? = null
    var listener: ItemClickListener? = null

    constructor(context: Context) : super(context) {
        layoutManager = GridLayoutManager(this.context, spanCount)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = GridLayoutManager(this.context, spanCount)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = GridLayoutManager(this.context, spanCount)
    }

    /**
     * The notification has no effect until setData has installed an adapter, because the adapter
     * is null before that.
     */
    fun updateItems(list: List<Training>) {
        this.items = list
        this.adapter?.notifyDataSetChanged()
    }

    private inner class TrainingViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(R.id.img)
        private val textView = view.findViewById<TextView>(R.id.text)
        private val maskView = view.findViewById<View>(R.id.mask)

        init {
            // Every holder shares the outer view as its click listener; bind stores the holder in
            // the mask's tag so onClick can recover the position.
            maskView.setOnClickListener(this@TrainingRecyclerView)
        }

        fun bind(pos: Int) {
            maskView.tag = this
            this@TrainingRecyclerView.items?.run {
                // A position past the current list leaves the recycled cell showing whatever it
                // held before.
                if (pos < this.size) {
                    val item = this[pos]
                    if (item.isImage) {
                        val thumb = item.thumb
                        BitmapLoader.load(PathTarget(thumb, imageView))
                        textView.visibility = View.INVISIBLE
                        imageView.visibility = View.VISIBLE
                    } else {
                        // The !! requires AppSettings.stringMap to be loaded before any text item
                        // is bound; a missing key keeps the recycled view's old text, but
                        // visibility is still switched.
                        val text = AppSettings.stringMap!![item.key]
                        if (text != null) {
                            textView.text = text
                        }
                        textView.visibility = View.VISIBLE
                        imageView.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v?.tag != null) {
            // The tag is the holder stored in bind; a holder being removed reports -1, which the
            // range check below keeps from reaching the listener.
            val position = (v.tag as TrainingViewHolder).adapterPosition
            if (position in 0 until (this@TrainingRecyclerView.items?.size ?: 0)) {
                listener?.onItemClick(position)
            }
        }
    }

    private inner class TrainingAdapter : RecyclerView.Adapter<TrainingViewHolder>() {
        override fun getItemCount(): Int {
            return this@TrainingRecyclerView.items?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrainingViewHolder {
            val view = View.inflate(this@TrainingRecyclerView.context, R.layout.item_training, null)
            // These margins apply on every side of every cell, on top of the decoration's extra
            // offsets above the first row and below the last.
            view.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize).apply {
                leftMargin = itemMargin
                rightMargin = itemMargin
                topMargin = itemMargin
                bottomMargin = itemMargin
            }
            return TrainingViewHolder(view)
        }

        override fun onBindViewHolder(holder: TrainingViewHolder, position: Int) {
            holder.bind(position)
        }

    }

    private inner class TrainingItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            // Only positions 0 to spanCount - 1, the first row, get extra space above them.
            if (position < spanCount) {
                outRect.top = itemMargin
            }
            // row is 1-based; e.g. 9 items in 3 columns give lastRow = 11 / 3 = 3, so positions 6
            // to 8 get a bottom offset.
            val row = (position + spanCount) / spanCount
            // Ceiling division of the item count by spanCount, giving the 1-based index of the
            // final row.
            val lastRow = ((this@TrainingRecyclerView.adapter?.itemCount ?: 0) + spanCount - 1) / spanCount
            if (row == lastRow) {
                outRect.bottom = itemMargin
            }
        }

    }

    /**
     * Stores the list, creates a fresh adapter and adds the decoration; updateItems relies on this
     * having run first.
     */
    fun setData(list: List<Training>) {
        this.items = list
        this.adapter = TrainingAdapter()
        this.addItemDecoration(TrainingItemDecoration())
    }
}
