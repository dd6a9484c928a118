/*
 * A horizontal list that shows one screen-wide subject banner per page and draws a row of page
 * dots on top of its items. The scroll listener adds each horizontal `dx` to `scrollOffset` and
 * passes it to `mPicListener`. When scrolling stops, it snaps to the nearest page offset from
 * `computeItemOffset` and sets `currentItem`, which `draw` uses to pick the bright dot. Flings are
 * replaced by a one-page `smoothScrollToPosition`. Taps on an item's mask view come back to
 * `onClick` through the view tag. When the adapter is wrapped by `NativeAdWrapAdapter`, positions
 * are translated back to `subjects` indices.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.billing.BillingManager
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.listener.HomeListListener
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.loader.SubjectLoadTask
import com.learn.draw.sub.widget.BannerBgView
import com.learn.draw.sub.widget.CoverImageView
import com.my.fast.scan.R
import image.cache.BitmapLoader
import kotlin.math.abs
import kotlin.math.min

class BannerSubjRecyclerView(
    context: Context,
    subjects: ArrayList<Subject>,
    activity: Activity?
) : RecyclerView(context), View.OnClickListener {
    /**
     * Read by the item count, `bindData` and `draw`; `dotStartX` is computed only once in `init`,
     * so a list of a different size keeps the old dot centring.
     */
    var subjects: ArrayList<Subject> = subjects
    private val screenWidth = resources.displayMetrics.widthPixels
    private val itemHeight = resources.getDimensionPixelSize(R.dimen.dimen_180dp)
    private val dotPaint = Paint()
    private val shadowPaint = Paint()
    private val radius: Float
    private var dotY = 0f
    private var innerDotRadius = 0f
    private var outerDotRadius = 0f
    private var dotSpacing = 0f
    private var dotStartX = 0f
    var mPicListener: HomeListListener? = null
    /**
     * Index of the highlighted dot; it is set by the idle snap, by `onFling` and by `reset`.
     */
    var currentItem: Int
    /**
     * Both decorations are 0, so every page step equals `screenWidth`; any change here must also
     * match `SpacingDecoration` and `computeItemOffset`.
     */
    val startEndItemDecoration: Int = 0
    val centerItemDecoration: Int = 0
    /**
     * A running sum of `onScrolled` deltas rather than a value read from the layout manager, so it
     * stays correct only if every jump, such as in `reset`, also resets it.
     */
    private var scrollOffset: Int

    // Horizontal scroll offset at which the item at pos is snapped into place
    private fun computeItemOffset(pos: Int): Int {
        val adapter = getAdapter()
        if (adapter == null) {
            return pos
        }
        // Positions at or past the adapter's count fall through and keep 1; `onScrollStateChanged`
        // can ask for `first + 1` on the last item.
        var ret = 1
        if (pos == 0) {
            ret = 0
        } else if (pos < adapter.itemCount - 1) {
            // With `screenWidth` 1080 and decoration 0, position 2 of 5 gives 1080 + 1 * 1080 =
            // 2160, and the last position 4 gives 4 * 1080 = 4320.
            ret = screenWidth + (pos - 1) * (centerItemDecoration * 2 + screenWidth)
        } else if (pos == adapter.itemCount - 1) {
            ret = pos * (screenWidth + centerItemDecoration * 2)
        }
        return ret
    }

    override fun draw(c: Canvas?) {
        super.draw(c)
        // Without an adapter no dots are drawn; the dot count itself comes from `subjects`, not
        // from the adapter, which may include ad items.
        val adapter = getAdapter() ?: return
        val itemCount = subjects.size
        for (i in 0 until itemCount) {
            if (i == currentItem) {
                dotPaint.alpha = 255
            } else {
                dotPaint.alpha = 120
            }
            // The faint black circle is drawn first and is larger, so it shows as a thin shadow
            // ring around the white dot.
            c?.drawCircle(dotStartX + i * dotSpacing, dotY, outerDotRadius, shadowPaint)
            c?.drawCircle(dotStartX + i * dotSpacing, dotY, innerDotRadius, dotPaint)
        }
    }

    /**
     * Notifies the inner adapter, jumps to position 0 without animation, and zeroes the tracked
     * offset and dot so they match that position.
     */
    fun reset() {
        mAdapter?.notifyDataSetChanged()
        val layoutManager = getLayoutManager() as LinearLayoutManager
        layoutManager.scrollToPosition(0)
        scrollOffset = 0
        currentItem = 0
    }

    /**
     * Decodes the three cover layers once for this adapter and shares them with every
     * `CoverImageView` it creates.
     */
    inner class SubjectAdapter : Adapter<SubjectHolder>() {
        private val colorBitmap: Bitmap =
            BitmapFactory.decodeResource(resources, R.drawable.cover_color)
        private val topBitmap: Bitmap =
            BitmapFactory.decodeResource(resources, R.drawable.cover_top)
        private val maskBitmap: Bitmap =
            BitmapFactory.decodeResource(resources, R.drawable.cover_mask)

        override fun onBindViewHolder(holder: SubjectHolder, position: Int) {
            holder.bindData(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectHolder {
            // Inflated without a parent, so the size is set here to exactly one page.
            val view: View = View.inflate(getContext(), R.layout.item_banner_subject, null)
            view.layoutParams = LayoutParams(screenWidth, itemHeight)
            (view.findViewById<View?>(R.id.img) as CoverImageView).setResBitmap(
                topBitmap,
                maskBitmap,
                colorBitmap
            )
            return SubjectHolder(view)
        }

        override fun getItemCount(): Int {
            return subjects.size
        }
    }

    inner class SubjectHolder(itemView: View) : ViewHolder(itemView) {
        val coverImage: CoverImageView
        private val maskView: View
        private val titleView: TextView
        private val buttonView: View
        private val bannerBg: BannerBgView

        fun bindData(position: Int) {
            // The tag lets `onClick` find this holder from the tapped mask view.
            maskView.setTag(this)
            // An out-of-range position leaves the views as they were last bound.
            if (position < 0 || position >= subjects.size) {
                return
            }
            val subject = subjects[position]
            bannerBg.setData(subject.bannerBackground, subject.bannerAccent)
            coverImage.setColor(subject.coverColor)
            // The button is tinted one of three ways: through its `CardView` parent, by tinting an
            // existing background with `SRC_IN` so its shape is kept, or by filling it with a
            // plain color.
            if (buttonView.getParent() is CardView) {
                (buttonView.getParent() as CardView).setCardBackgroundColor(subject.buttonColor)
            } else {
                if (buttonView.getBackground() != null) {
                    buttonView.background.setColorFilter(
                        subject.buttonColor,
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    buttonView.setBackgroundColor(subject.buttonColor)
                }
            }
            // The title is the first entry of the string array under `nameKey`; a missing map or
            // key sets a null title.
            val title = AppSettings.stringArrayById?.get(subject.nameKey)?.get(0)
            titleView.text = title
            val task = SubjectLoadTask(subject, coverImage)
            BitmapLoader.load(task)
        }

        init {
            coverImage = itemView.findViewById(R.id.img)
            maskView = itemView.findViewById(R.id.mask)
            titleView = itemView.findViewById(R.id.title)
            buttonView = itemView.findViewById(R.id.button)
            bannerBg = itemView.findViewById(R.id.banner_bg)
            // All holders share the list as their click listener, so the holder is found through
            // the tag.
            maskView.setOnClickListener(this@BannerSubjRecyclerView)
        }
    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollOffset += dx
            // The listener receives the total offset, not the delta.
            mPicListener?.onBannerScrolled(scrollOffset)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val adapter = getAdapter() ?: return
            if (newState == SCROLL_STATE_IDLE) {
                val layoutManager = getLayoutManager() as LinearLayoutManager
                val first = layoutManager.findFirstVisibleItemPosition()
                var dx: Int
                var isCurrentOffset = false
                // If the offset already equals the offset of the first visible item or one of the
                // next two, the list is already aligned and nothing moves.
                for (i in first..min(
                    first + 2,
                    adapter.itemCount - 1
                )) {
                    if (scrollOffset == computeItemOffset(i)) {
                        isCurrentOffset = true
                        break
                    }
                }
                if (!isCurrentOffset) {
                    val offset1 =
                        computeItemOffset(first) - scrollOffset
                    val offset2 = computeItemOffset(first + 1) - scrollOffset
                    // Example with 1080-wide pages: `scrollOffset` 1500 and `first` 1 give
                    // `offset1` = 1080 - 1500 = -420 and `offset2` = 2160 - 1500 = 660, so `dx` is
                    // -420 and `currentItem` becomes 1. The resulting snap ends at 1080, and the
                    // next idle finds a match.
                    dx = if (abs(offset1) < abs(offset2)) offset1 else offset2
                    currentItem = if (dx != offset1) first + 1 else first
                    if (currentItem >= adapter.itemCount) {
                        currentItem = adapter.itemCount - 1
                    }
                    if (dx != 0) {
                        // This scroll comes back through `onScrolled`, so `scrollOffset` keeps
                        // tracking it.
                        smoothScrollBy(dx, 0)
                    }
                }
            }
        }
    }

    private inner class FlingListener : OnFlingListener() {
        /**
         * Returning true stops the `RecyclerView`'s own fling. A rightward fling moves to the item
         * after the first visible one; any other fling goes back to the first visible one.
         */
        override fun onFling(velocityX: Int, velocityY: Int): Boolean {
            val adapter = getAdapter() ?: return true
            val layoutManager = getLayoutManager() as LinearLayoutManager
            var currentItem = layoutManager.findFirstVisibleItemPosition()
            if (velocityX > 0) {
                currentItem++
            }
            if (currentItem >= adapter.itemCount) {
                currentItem = adapter.itemCount - 1
            }
            this@BannerSubjRecyclerView.currentItem = currentItem
            smoothScrollToPosition(currentItem)
            return true
        }
    }

    /**
     * Gives the first item's left edge and the last item's right edge `startEndItemDecoration`,
     * and every other edge `centerItemDecoration`.
     */
    private inner class SpacingDecoration : ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State
        ) {
            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition == NO_POSITION) {
                return
            }
            outRect.left = if (itemPosition == 0) {
                this@BannerSubjRecyclerView.startEndItemDecoration
            } else {
                this@BannerSubjRecyclerView.centerItemDecoration
            }
            outRect.right =
                if (itemPosition == (parent.adapter?.itemCount ?: 1) - 1) {
                    this@BannerSubjRecyclerView.startEndItemDecoration
                } else {
                    this@BannerSubjRecyclerView.centerItemDecoration
                }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == R.id.mask) {
            // A negative position means the holder is not bound to an item, so the tap is ignored.
            if ((v.tag as SubjectHolder).adapterPosition >= 0) {
                val view = (v.tag as SubjectHolder).coverImage
                // Position of the cover relative to this list, summed over its enclosing views
                val locX =
                    view.left + (view.parent as View).left + (view.parent.parent as View).left
                // The horizontal location adds the lefts of the cover and two ancestors, while the
                // vertical location adds the tops of the cover and four ancestors.
                val locY =
                    view.top + (view.parent as View).top + (view.parent.parent as View).top + (view.parent.parent.parent as View).top + (view.parent.parent.parent.parent as View).top
                val viewWidth = view.width
                val viewHeight = view.height
                var index = (v.tag as SubjectHolder).adapterPosition
                // Ad items shift adapter positions, so the wrapper maps the position back to an
                // index in `subjects`.
                if (getAdapter() is NativeAdWrapAdapter<*>) {
                    index = (getAdapter() as NativeAdWrapAdapter<*>).getRealPosition(index)
                }
                mPicListener?.onSubjectClick(
                    index,
                    true,
                    view.parent as View,
                    locX,
                    locY,
                    viewWidth,
                    viewHeight
                )
            }
        }
    }

    /**
     * The inner adapter is kept even when it is wrapped, so `reset` notifies it directly.
     */
    var mAdapter: SubjectAdapter? = null

    init {
        dotPaint.style = Paint.Style.FILL
        dotPaint.isAntiAlias = true
        dotPaint.color = Color.WHITE
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true
        shadowPaint.color = Color.BLACK
        shadowPaint.alpha = 25
        radius = resources.getDimensionPixelSize(R.dimen.dimen_24dp).toFloat()
        // The dot row sits 9dp above the bottom of the item height.
        dotY = (itemHeight - resources.getDimensionPixelSize(R.dimen.dimen_9dp)).toFloat()
        innerDotRadius = resources.getDimensionPixelSize(R.dimen.dimen_3dp).toFloat()
        outerDotRadius = resources.getDimensionPixelSize(R.dimen.dimen_4dp).toFloat()
        dotSpacing = resources.getDimensionPixelSize(R.dimen.dimen_10dp).toFloat()
        // Centres the dot row: with `screenWidth` 1080, 5 subjects and spacing 30, the start is
        // (1080 - 120) / 2 = 480, so the dots run from 480 to 600.
        dotStartX =
            (screenWidth - (subjects.size - 1) * dotSpacing) / 2f
        currentItem = 0
        scrollOffset = 0
        // Used by the wrapper so that its items take the same page size.
        val layoutParams = LayoutParams(screenWidth, itemHeight)
        mAdapter = SubjectAdapter()
        // `activity` must be non-null in this branch because it is forced with `!!`.
        if (!BillingManager.isVipEnabled() && !AppSettings.adsEnabled) {
            setAdapter(
                NativeAdWrapAdapter.Builder(activity!!, mAdapter!!, R.layout.item_top_banner)
                    .withDefaults().layoutParams(layoutParams).build()
            )
            (getAdapter() as NativeAdWrapAdapter<*>).setAdEnabled(true)
        } else {
            setAdapter(mAdapter)
        }
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        addItemDecoration(SpacingDecoration())
        addOnScrollListener(ScrollListener())
        onFlingListener = FlingListener()
    }
}
