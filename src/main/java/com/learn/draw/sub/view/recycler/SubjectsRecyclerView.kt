package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.listener.HomeListListener
import com.learn.draw.sub.listener.SubjectCoverListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.loader.SubjectLoadTask
import com.learn.draw.sub.widget.CoverImageView
import com.my.fast.scan.R
import image.cache.BitmapLoader

class SubjectsRecyclerView : RecyclerView, View.OnClickListener {
    private val margin = resources.getDimensionPixelSize(R.dimen.dimen_16dp)
    private val spacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    /**
     * Small screens fit two and a half cells across and large screens three and a half. For
     * example, width 1080, margin 48 and spacing 24 give (1080 - 48 - 96) * 2 / 5 = 374.
     */
    private val cellSize: Int = if (ScreenSizeChecker.isLargeScreen(context)) {
        (resources.displayMetrics.widthPixels - margin - spacing * 6) * 2 / 7
    } else {
        (resources.displayMetrics.widthPixels - margin - spacing * 4) * 2 / 5
    }
    var subjects: ArrayList<Subject>? = null
    var mSubjectListener: SubjectCoverListener? = null
    var holder: ViewHolder? = null

    constructor(context: Context) : super(context) {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addItemDecoration(SubjectItemDecoration())
        addOnScrollListener(SubjectScrollListener())
    }

    fun notifyItemsInserted(count: Int) {
        adapter?.notifyItemRangeInserted(0, count)
    }

    var mPicListener: HomeListListener? = null
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.mask && v.tag != null) {
            val layout = v.tag as SubjectHolder
            val cover = layout.cover
            // Position of the cover summed up through its enclosing views
            val left = cover.left + (cover.parent as View).left + (cover.parent.parent as View).left
            // Left adds up three view levels and top adds up five, so these coordinates are only
            // right while the cover sits at exactly this nesting depth.
            val top = cover.top + (cover.parent as View).top + (cover.parent.parent as View).top + (cover.parent.parent.parent as View).top + (cover.parent.parent.parent.parent as View).top
            var background: View?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = v.parent.parent as View
            } else {
                background = v.parent as View
            }
            mPicListener?.onSubjectClick(layout.adapterPosition, false, background, left, top, cover.width, cover.height)
            // A null holder is reported as position -1.
            mSubjectListener?.onSubjectClick(layout.adapterPosition, holder?.adapterPosition ?: -1, background, left, top, cover.width, cover.height)
        }
    }

    fun setData(subjects: ArrayList<Subject>) {
        this.subjects = subjects
        if (adapter == null) {
            adapter = SubjectAdapter()
        } else {
            adapter?.notifyDataSetChanged()
            scrollToPosition(0)
            // The jump reports no dx, so the tracked offset is zeroed to match it.
            scrollOffset = 0
        }
    }

    fun setData(subjects: ArrayList<Subject>, offset: Int) {
        this.subjects = subjects
        if (adapter == null) {
            adapter = SubjectAdapter()
        } else {
            adapter?.notifyDataSetChanged()
        }
        // Scrolls by the gap between the requested offset and the tracked one, so the tracked
        // offset ends at the requested value. A row not laid out yet has nothing to scroll, so
        // it scrolls once its layout is done.
        if (childCount > 0) scrollBy(offset - scrollOffset, 0) else post { scrollBy(offset - scrollOffset, 0) }
    }

    /**
     * The scroll listener sums the dx it receives into this; setData zeroes it on its jump to
     * the start.
     */
    private var scrollOffset = 0

    inner class SubjectHolder(itemView: View) : ViewHolder(itemView) {
        private val maskView: View = itemView.findViewById(R.id.mask)
        private val titleView: TextView = itemView.findViewById(R.id.title)
        val cover: CoverImageView = itemView.findViewById(R.id.img)
        fun bind(position: Int) {
            // The tag is set before the null check, so onClick can always get this holder back.
            maskView.tag = this
            val list = subjects ?: return
            // A position outside the list keeps the cover and title from the previous binding.
            if (position >= 0 && position < list.size) {
                val subject = list[position]
                cover.setColor(subject.color)
                val strings = AppSettings.stringArrayById
                // Uses the first string of the array indexed by subject nameKey; the title is null if
                // either lookup is missing.
                titleView.text = strings?.get(subject.nameKey)?.get(0)
                val loadTask = SubjectLoadTask(subject, cover)
                BitmapLoader.load(loadTask)
            }
        }

        init {
            maskView.setOnClickListener(this@SubjectsRecyclerView)
        }
    }

    private inner class SubjectScrollListener : OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollOffset += dx
            mSubjectListener?.onRowScrolled(scrollOffset, if (holder != null){ holder!!.adapterPosition} else -1)
        }
    }

    inner class SubjectAdapter : Adapter<SubjectHolder>() {
        /**
         * These three bitmaps are decoded once per adapter and shared by every cover it creates.
         */
        private val topBitmap: Bitmap
        private val maskBitmap: Bitmap
        private val colorBitmap: Bitmap
        override fun onBindViewHolder(holder: SubjectHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectHolder {
            // The view is inflated with no parent, so its layout params are set by hand below.
            val layout = inflate(context, R.layout.item_subject, null) as LinearLayout
            layout.getChildAt(0).layoutParams.height = cellSize
            layout.getChildAt(0).layoutParams.width = cellSize
            // Each item is cellSize wide plus spacing on both sides.
            layout.layoutParams = LayoutParams(cellSize + spacing * 2, LayoutParams.WRAP_CONTENT)
            val coverImageView = layout.findViewById<CoverImageView>(R.id.img)
            coverImageView.setResBitmap(topBitmap, maskBitmap, colorBitmap)
            return SubjectHolder(layout)
        }

        override fun getItemCount(): Int {
            return if (subjects != null) subjects!!.size else 0
        }

        init {
            colorBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_color)
            topBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_top)
            maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.cover_mask)
        }
    }

    private inner class SubjectItemDecoration : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val pos = parent.getChildAdapterPosition(view)
            if (pos < 0) {
                return
            }
            outRect.top = 0
            outRect.bottom = 0
            var count = 0
            if (subjects != null) {
                count = subjects!!.size
            }
            // Only the outer ends get margin - spacing. A single-item list takes this branch, so
            // its right side gets nothing.
            if (pos == 0) {
                outRect.left = margin - spacing
                outRect.right = 0
            } else if (pos == count - 1) {
                outRect.left = 0
                outRect.right = margin - spacing
            } else {
                outRect.left = 0
                outRect.right = 0
            }
        }
    }
}
