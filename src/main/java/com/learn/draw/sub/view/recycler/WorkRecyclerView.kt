/*
 * Shows Work thumbnails in a grid of square cells, three columns on large screens and two
 * otherwise, sized so the cells and the decoration's offsets together fill the display width.
 * setData stores the list and the activity, installs the adapter and adds the spacing decoration.
 * Binding shows a cached bitmap at once, or clears the image and starts an asynchronous load
 * through BitmapLoader. Taps on a cell's mask reach onClick through the tag set in bind and go to
 * picListener as an adapter position. A scroll listener keeps a running vertical offset that it
 * reports to picListener, and tracks whether a fling is settling and whether the latest step was
 * slow.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Work
import com.my.fast.scan.R
import image.cache.BitmapLoader
import view.target.PathTarget
import kotlin.math.abs

class WorkRecyclerView : RecyclerView, View.OnClickListener {
    private val spanCount: Int = if (ScreenSizeChecker.isLargeScreen(this.context)) {
        3
    } else {
        2
    }

    /**
     * The base gap; the decoration uses twice this value on the grid's outer edges and this value
     * between cells.
     */
    private val itemSpacing: Int = this.resources.getDimensionPixelOffset(R.dimen.dimen_8dp)

    private var activity: Activity? = null
    private var picListener: PicListListener? = null

    var works: ArrayList<Work>? = null
    private var isScrolling: Boolean = false
    private var isSlowScroll: Boolean = false

    private var scrollOffset: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The two shorter constructors delegate here, so the layout manager and the scroll listener
     * are set up once per instance whichever constructor is used.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.layoutManager = GridLayoutManager(this.context, spanCount)
        this.addOnScrollListener(WorkScrollListener())
    }

    private inner class WorkViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val maskView: View = itemView.findViewById(R.id.mask)
        private val collectView: View = itemView.findViewById(R.id.collect)
        private val newTagView: View = itemView.findViewById(R.id.new_tag)
        private val coinView: View = itemView.findViewById(R.id.coin)
        private val imageView: ImageView = itemView.findViewById(R.id.img)

        init {
            maskView.setOnClickListener(this@WorkRecyclerView)
            newTagView.visibility = View.INVISIBLE
            collectView.visibility = View.INVISIBLE
            coinView.visibility = View.INVISIBLE
        }

        fun bind(pos: Int) {
            maskView.tag = this
            // With no list set, path is null: the image is cleared below and no load starts.
            val path = works?.let { it[pos] }?.thumbnail
            // A cache hit is set synchronously, so the cell is filled at once instead of waiting
            // on a load.
            val cache = BitmapLoader.getCachedBitmap(path)
            if (cache != null) {
                imageView.setImageBitmap(cache)
            } else {
                if (isScrolling && isSlowScroll) {
                    // scroll state does not defer loading
                }
                // Clearing first keeps a recycled cell from showing its previous thumbnail while
                // the new one loads.
                imageView.setImageBitmap(null)
                path?.run {
                    BitmapLoader.load(PathTarget(path, imageView))
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Only the mask view carries the holder tag set in bind, so other ids are ignored.
        if (v?.id == R.id.mask) {
            if (v.tag != null) {
                val adapterPosition = (v.tag as WorkViewHolder).adapterPosition
                // A holder being removed or not yet laid out reports NO_POSITION and is not
                // reported.
                if (adapterPosition == NO_POSITION) return
                picListener?.run {
                    this.onItemClick(adapterPosition)
                }
            }
        }
    }

    private inner class WorkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return this@WorkRecyclerView.works?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as WorkViewHolder).bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = View.inflate(this@WorkRecyclerView.context, R.layout.item_pic, null)
            // Matches the decoration's offsets so each row fills the display width. With 1080 px,
            // 2 columns and 24 px spacing: (1080 - 2 * 3 * 24) / 2 = 468, and 468 * 2 + 48 + 24 +
            // 24 + 48 = 1080.
            val itemSize: Int = (this@WorkRecyclerView.resources.displayMetrics.widthPixels - 2 * (spanCount + 1) * itemSpacing) / spanCount;
            itemView.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
            return WorkViewHolder(itemView)
        }

    }

    private inner class WorkItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val size = spanCount
            if (position == NO_POSITION) return
            // The first row gets a double gap above it; every other row gets a single gap that,
            // with the row above's bottom gap, makes a double gap between rows.
            if (position >= size) {
                outRect.top = itemSpacing
            } else {
                outRect.top = 2 * itemSpacing
            }
            val row = (position + size) / size
            // Ceiling division of the item count by the column count, giving the 1-based index of
            // the final row, which gets a double bottom gap.
            val lastRow = ((this@WorkRecyclerView.adapter?.itemCount ?: 0) + size - 1) / size
            if (row != lastRow) {
                outRect.bottom = itemSpacing
            } else {
                outRect.bottom = 2 * itemSpacing
            }
            // The column decides the side gaps. With 3 columns, position 4 is column 1 and gets a
            // single gap on each side, while position 5 is column 2 and gets a double gap on the
            // right.
            when (position % size) {
                0 -> {
                    outRect.left = 2 * itemSpacing
                    outRect.right = itemSpacing
                }
                size - 1 -> {
                    outRect.left = itemSpacing
                    outRect.right = 2 * itemSpacing
                }
                else -> {
                    outRect.left = itemSpacing
                    outRect.right = itemSpacing
                }
            }
        }
    }


    /**
     * The activity is only stored here. The adapter and decoration are created on each call.
     */
    fun setData(pictures: ArrayList<Work>, activity: Activity) {
        works = pictures
        this.activity = activity
        adapter = WorkAdapter()
        addItemDecoration(WorkItemDecoration())
    }

    fun setPicListener(picListener: PicListListener) {
        this.picListener = picListener
    }

    private inner class WorkScrollListener constructor() : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // A step under 100 px in either direction counts as slow; it is recomputed on every
            // scroll callback.
            isSlowScroll = abs(dy) < 100
            // A running sum of every dy since the view was created; setData does not reset it, and
            // it is reported to the listener on each step.
            scrollOffset += dy
            picListener?.run {
                picListener?.onListScrolled(scrollOffset)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Settling, the movement after a fling, marks the list as scrolling; a new drag or
            // coming to rest clears it.
            when (newState) {
                SCROLL_STATE_DRAGGING, SCROLL_STATE_IDLE -> {
                    if (isScrolling) {
                        isScrolling = false

                    }
                }
                SCROLL_STATE_SETTLING -> {
                    isScrolling = true
                }
            }
        }

    }

}
