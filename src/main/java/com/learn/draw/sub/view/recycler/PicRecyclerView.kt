/*
 * Shows pictures in a grid, optionally headed by eight full-width rows: a banner pager, a subjects
 * list with a "more" row, a chosen-pictures list, section titles and dividers. setData must be
 * called first, because it stores the lists, builds the embedded header views when banner subjects
 * are given, and installs PicAdapter either directly or wrapped in NativeAdWrapAdapter.
 * PicAdapter, SpanLookup and SpacingDecoration all read hasBanner, headerCount and spanCount to
 * map adapter positions, so header rows span the grid and picture indexes are shifted by
 * headerCount. A click on a picture's mask goes through onClick, which turns the holder position
 * back into a picture index for PicListListener, and ScrollListener reports the running vertical
 * offset.
 */
package com.learn.draw.sub.view.recycler

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.billing.BillingManager
import com.ixtafen.nativead.NativeAdWrapAdapter
import com.ixtafen.util.AppUtils
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.listener.HomeListListener
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.loader.PictureLoadTask
import com.learn.draw.sub.widget.TopShadowRecyclerView
import com.my.fast.scan.R
import image.cache.BitmapLoader
import kotlin.math.abs

class PicRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TopShadowRecyclerView(context, attrs, defStyleAttr), View.OnClickListener {
    companion object

    var chosenRecyclerView: CarefullyChosenRecyclerView? = null
    /**
     * Number of grid columns: 3 on screens ScreenSizeChecker reports as large, otherwise 2. Cell
     * widths and every column calculation in the decoration depend on it.
     */
    private val spanCount: Int = if (ScreenSizeChecker.isLargeScreen(context)) 3 else 2
    /**
     * Number of header rows in front of the first picture while a banner is shown. Positions 0 to
     * 7 are mapped to header view types in getItemViewType. setData sets this to 0 when no banner
     * list is given.
     */
    private var headerCount = 8
    private var hasBanner = true
    var showCollect = true
    var hasAd = true
    private var picListener: PicListListener? = null
    private var moreListener: HomeListListener? = null
    private var gridLayoutManager: GridLayoutManager? = GridLayoutManager(context, spanCount)
    var mAdapter: PicAdapter? = null
    /**
     * Set by ScrollListener: true only while the list is settling after a fling.
     */
    private var scrolling = false
    private var scrollSlow = false
    private var spacing: Int = 0
    /**
     * Running sum of every dy since construction, passed to PicListListener.onListScrolled on each
     * scroll event.
     */
    private var scrollOffset = 0
    /**
     * Holds the app's version code. bindPic compares it with Picture.version to decide whether to
     * show the new tag.
     */
    private val itemSpacing = AppUtils.getVersionCode(App.context)
    var pics: ArrayList<Picture>? = null
    var chosen: ArrayList<Picture>? = null
    var bannerSubs: ArrayList<Subject>? = null

    var subjects: ArrayList<Subject>? = null

    var mBannerPager: BannerSubjRecyclerView? = null

    var mSubjectsView: SubjectsRecyclerView? = null

    init {
        // The span lookup is assigned before the layout manager is attached, so the first layout
        // already gives header rows the full width.
        gridLayoutManager?.spanSizeLookup = SpanLookup()
        setLayoutManager(gridLayoutManager)
        spacing = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
        addOnScrollListener(ScrollListener())
    }

    /**
     * Requires chosen to be non-null, or the !! throws. The same holds for bannerSubs and subjects
     * in the next two initializers. Since setData calls all three whenever bannerSubs is non-null,
     * callers that pass banner subjects must also pass subjects and chosen.
     */
    private fun initChosenView() {
        chosenRecyclerView = CarefullyChosenRecyclerView(context, chosen!!)
        chosenRecyclerView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        chosenRecyclerView?.mPicListener = moreListener
    }

    private fun initBannerView(activity: Activity?) {
        mBannerPager = BannerSubjRecyclerView(context, bannerSubs!!, activity)
        val height = context.resources.getDimensionPixelSize(R.dimen.dimen_180dp)
        mBannerPager?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
        mBannerPager?.mPicListener = moreListener
    }

    private fun initSubjectsView() {
        mSubjectsView = SubjectsRecyclerView(context)
        mSubjectsView?.setData(subjects!!)
        mSubjectsView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mSubjectsView?.mPicListener = moreListener
    }


    /**
     * The new range starts at adapter position headerCount, so these are the first count picture
     * slots. The notification goes to PicAdapter itself, not to an ad wrapper.
     */
    fun notifyPicsInserted(count: Int) {
        mAdapter?.notifyItemRangeInserted(headerCount, count)
    }

    fun refreshBannerAndSubjects(id: Int) {
        mBannerPager?.reset()
        mSubjectsView?.notifyItemsInserted(id)
    }


    /**
     * Mask clicks carry their PicHolder in the tag, which bindPic sets. With an ad wrapper, the
     * holder position first goes through getRealPosition to drop ad slots, then headerCount is
     * subtracted. For example, real position 10 with a banner becomes picture index 2.
     */
    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.mask && v.tag != null) {
            var position: Int
            position = if (adapter is NativeAdWrapAdapter<*>) {
                val picAdapter = adapter as NativeAdWrapAdapter<*>
                picAdapter.getRealPosition((v.tag as PicHolder).adapterPosition)
            } else {
                (v.tag as PicHolder).adapterPosition
            }

            if (hasBanner) {
                position -= headerCount
            }

            picListener?.onItemClick(position)
        } else if (v != null && v.id == R.id.subject_more) {
            moreListener?.onMoreSubjectsClick()
        }
    }

    fun notifyChosenChanged(position: Int) {
        chosenRecyclerView?.adapter?.notifyItemChanged(position)
    }


    fun setData(pictures: ArrayList<Picture>, activity: Activity?) {
        setData(pictures, null, null, null, activity)
    }

    /**
     * Store all lists before building views. The header initializers read the fields, and
     * PicAdapter reads pics and hasBanner from the first layout onward.
     */
    fun setData(pictures: ArrayList<Picture>, bannerSubs: ArrayList<Subject>?, subjects: ArrayList<Subject>?, chosen: ArrayList<Picture>?, activity: Activity?) {
        this.chosen = chosen
        this.pics = pictures
        this.bannerSubs = bannerSubs
        this.subjects = subjects

        hasBanner = bannerSubs != null
        if (hasBanner) {
            initBannerView(activity)
            initSubjectsView()
            initChosenView()
        } else {
            headerCount = 0
        }


        // Cell side length. Each row uses 2*spacing at the outer edges and spacing beside every
        // inner cell edge, which gives (spanCount*2+2)*spacing in total. Example: 1080 px wide,
        // spacing 24, 2 columns gives (1080 - 144) / 2 = 468.
        val width = (resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount

        mAdapter = PicAdapter()
        // PicAdapter is attached bare when the user is VIP, when AppSettings.adsEnabled is true or
        // when hasAd is false. Otherwise it is wrapped so ads start after the header rows and take
        // the same square size as picture cells.
        if (BillingManager.isVipEnabled() || AppSettings.adsEnabled || !hasAd) {
            setAdapter(mAdapter)
        } else {
            setAdapter(NativeAdWrapAdapter.Builder(activity!!, mAdapter!!, R.layout.item_ad).startPosition(headerCount).adLayoutParams(LayoutParams(width, width)).build())
            (getAdapter() as NativeAdWrapAdapter<*>).setAdEnabled(true)
        }

        addItemDecoration(SpacingDecoration())
    }

    /**
     * Listeners are pushed into header views that already exist. The init methods also copy
     * moreListener, so this call works either before or after setData.
     */
    fun setPicListener(picListener: PicListListener, moreListener: HomeListListener?) {
        this.picListener = picListener
        this.moreListener = moreListener
        mBannerPager?.mPicListener = moreListener
        chosenRecyclerView?.mPicListener = moreListener
        mSubjectsView?.mPicListener = moreListener
    }

    /**
     * Converts a picture index into a PicAdapter position by adding headerCount.
     */
    fun notifyPicChanged(position: Int) {
        mAdapter?.notifyItemChanged(position + headerCount)
    }

    fun scrollBannerBy(dx: Int) {
        mBannerPager?.scrollBy(dx, 0)
    }

    /**
     * Uses the same condition as setData, inverted. When ads apply, a new wrapper replaces the
     * current adapter. Otherwise an existing wrapper has ads disabled, but only when its item
     * count equals PicAdapter's count.
     */
    fun refreshAd(activity: Activity) {
        if (!AppSettings.adsEnabled && !BillingManager.isVipEnabled() && hasAd) {
            val width = (resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount
            setAdapter(NativeAdWrapAdapter.Builder(activity, mAdapter!!, R.layout.item_ad).startPosition(headerCount).adLayoutParams(LayoutParams(width, width)).build())
            (getAdapter() as NativeAdWrapAdapter<*>).setAdEnabled(true)
        } else {
            if (getAdapter() is NativeAdWrapAdapter<*>) {
                if (getAdapter()?.itemCount == mAdapter?.itemCount) {
                    (getAdapter() as NativeAdWrapAdapter<*>).disableAds()
                }
            }
        }
    }

    /**
     * Lists header rows first, then one cell per picture. Positions are shifted by headerCount
     * only while hasBanner is true.
     */
    inner class PicAdapter : Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            // Example: 10 pictures with a banner gives 18 items. Without a banner it gives 10. A
            // null pics list counts as 0 pictures.
            return (if (pics == null) 0 else pics!!.size) + if (hasBanner) headerCount else 0
        }

        /**
         * View types: 0 banner, 1 title text, 2 subjects "more" row, 3 subjects list, 4 chosen
         * list, 5 divider, 6 picture cell. Header order by position: banner, more row, subjects,
         * divider, title, chosen, divider, title, then pictures from position 8.
         */
        override fun getItemViewType(position: Int): Int {
            return if (hasBanner) {
                when (position) {
                    0 -> 0
                    1 -> 2
                    2 -> 3
                    3, 6 -> 5
                    4, 7 -> 1
                    5 -> 4
                    else -> 6
                }
            } else {
                6
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            when (viewType) {
                0 -> {
                    // The banner, subjects and chosen views are single long-lived instances. Each
                    // is detached from any earlier parent before it goes into a new holder,
                    // because a View can have only one parent. A blank View stands in when the
                    // instance was never built.
                    val parent: ViewParent? = mBannerPager?.getParent()
                    (if (parent is ViewGroup) parent else null)?.removeView(mBannerPager)
                    return SimpleHolder(mBannerPager ?: View(context))
                }
                1 -> {
                    val view = TextView(context)
                    view.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.dimen_18sp).toFloat())
                    view.setPadding(spacing * 2, 0, 0, 0)
                    return SimpleHolder(view)
                }
                2 -> {
                    val view = View.inflate(context, R.layout.item_subject_more, null)
                    view.findViewById<View>(R.id.subject_more).setOnClickListener(this@PicRecyclerView)
                    return SimpleHolder(view)
                }
                3 -> {
                    val parent: ViewParent? = mSubjectsView?.parent
                    (if (parent is ViewGroup) parent else null)?.removeView(mSubjectsView)
                    return SimpleHolder(mSubjectsView ?: View(context))
                }
                4 -> {
                    val parent: ViewParent? = chosenRecyclerView?.getParent()
                    (if (parent is ViewGroup) parent else null)?.removeView(chosenRecyclerView)
                    return SimpleHolder(chosenRecyclerView ?: View(context))
                }
                5 -> {
                    val view = View(context)
                    view.setBackgroundColor(Color.argb(255, 228, 228, 228))
                    view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.dimen_1dp))
                    return SimpleHolder(view)
                }
                else -> {
                    val view = View.inflate(context, R.layout.item_pic, null)
                    // Uses the same formula as the ad layout params, so ads and pictures get equal
                    // square cells.
                    val width = (resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount
                    view.layoutParams = LayoutParams(width, width)
                    return PicHolder(view)
                }
            }
        }

        /**
         * Title rows get their text by position. Picture rows are bound with the header offset
         * removed. Other header types need no binding because their views hold their own data.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                1 -> {
                    when (position) {
                        1 -> {
                            (holder.itemView as TextView).setText(R.string.home_subject)
                        }
                        4 -> {
                            (holder.itemView as TextView).setText(R.string.home_chosen)
                        }
                        7 -> {
                            (holder.itemView as TextView).setText(R.string.home_library)
                        }
                    }

                }
                6 -> {
                    (holder as PicHolder).bindPic(position - if (hasBanner) headerCount else 0)
                }
            }
        }
    }

    /**
     * Sets padding around each child. Header rows get fixed vertical gaps and no side insets.
     * Picture cells get wider outer margins and a larger gap under the last row.
     */
    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)

            // getChildAdapterPosition returns a negative value for a view with no adapter
            // position, for example one being removed. Such views keep zero offsets.
            if (position < 0) {
                return
            }

            if (hasBanner && position < headerCount) {
                outRect.left = 0
                outRect.right = 0
                when (position) {
                    0 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_56dp)
                        outRect.bottom = 0
                    }
                    1 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    }
                    2 -> {
                        outRect.top = 0
                        outRect.bottom = 0
                    }
                    3 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                        outRect.bottom = 0
                    }
                    4 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    }
                    5 -> {
                        outRect.top = 0
                        outRect.bottom = 0
                    }
                    6 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_14dp)
                        outRect.bottom = 0
                    }
                    7 -> {
                        outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                        outRect.bottom = resources.getDimensionPixelSize(R.dimen.dimen_14dp)
                    }
                }
            } else {
                // Example: spanCount 2, headerCount 8, position 11 gives column 1. That is the
                // last column, so the cell gets spacing on the left and 2*spacing on the right.
                val column = (position - headerCount) % spanCount
                if (column == 0) {
                    outRect.left = spacing * 2
                    outRect.right = spacing
                } else if (column == spanCount - 1) {
                    outRect.left = spacing
                    outRect.right = spacing * 2
                } else {
                    outRect.left = spacing
                    outRect.right = spacing
                }
                // Compares this cell's row with the row of the last item, counted from the
                // attached adapter, which may be the ad wrapper. Example: 13 items with 8 headers
                // puts the last item in row 2, so position 12 (row 2) gets 2*spacing below.
                if ((position - headerCount) / spanCount != ((adapter?.itemCount ?: 0) - headerCount - 1) / spanCount) {
                    outRect.bottom = spacing
                } else {
                    outRect.bottom = spacing * 2
                }
                // The first picture row gets no top gap under the headers, because header 7
                // already adds 14dp below itself. Without a banner the first row gets 2*spacing at
                // the top.
                if (position < (if (hasBanner) headerCount else 0) + spanCount) {
                    if (hasBanner) {
                        outRect.top = 0
                    } else {
                        outRect.top = spacing * 2
                    }
                } else {
                    outRect.top = spacing
                }
            }
        }
    }

    /**
     * Holds one picture cell. The mask overlay on top of the image receives the clicks.
     */
    private inner class PicHolder(itemView: View) : ViewHolder(itemView) {
        private val maskView: View = itemView.findViewById(R.id.mask)
        private val collectView: View = itemView.findViewById(R.id.collect)
        private val newTagView: View = itemView.findViewById(R.id.new_tag)
        private val coinView: View = itemView.findViewById(R.id.coin)
        private val imageView = itemView.findViewById<View>(R.id.img) as ImageView

        init {
            maskView.setOnClickListener(this@PicRecyclerView)
        }

        fun bindPic(position: Int) {
            // The tag is set before the bounds check, so even an out-of-range cell still resolves
            // to its holder in onClick.
            maskView.tag = this

            // Positions past the end of pics, or any position when pics is null, leave the cell's
            // views as they were and load nothing.
            if (position >= if (pics == null) 0 else pics!!.size) {
                return
            }

            val picture = pics?.get(position)
            // The coin badge is hidden for free, unlocked or VIP-accessible pictures. Otherwise it
            // is shown, and the picture is told through markCoinShown.
            if (picture?.isFree == true || picture?.isUnlocked == true || BillingManager.isVipEnabled()) {
                coinView.visibility = View.INVISIBLE
            } else {
                picture?.markCoinShown()
                coinView.visibility = View.VISIBLE
                coinView.isSelected = true
            }
            collectView.visibility = if (picture == null || !picture.isCollected || !showCollect) View.INVISIBLE else View.VISIBLE
            // The new tag appears only when the picture is new, its version equals the app version
            // code held in itemSpacing, and showCollect is on.
            newTagView.visibility = if ((picture != null && picture.isNew) && (picture != null && picture.version == itemSpacing) && showCollect) View.VISIBLE else View.INVISIBLE
            if (picture != null) {
                // The image view is handed to BitmapLoader in a PictureLoadTask. When there is no
                // picture, the image is cleared instead so a reused cell does not show an old
                // bitmap.
                BitmapLoader.load(PictureLoadTask(picture, imageView))
            } else {
                imageView.setImageBitmap(null)
            }
        }
    }

    private inner class ScrollListener : OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // scrollSlow is true when a single scroll event moves less than 100 px vertically. The
            // offset accumulates dy with its sign, so scrolling back down reduces it.
            scrollSlow = abs(dy) < 100
            scrollOffset += dy
            picListener?.onListScrolled(scrollOffset)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                // Idle and finger dragging both count as not scrolling. Only settling after a
                // fling sets the flag.
                RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING -> scrolling = false
                RecyclerView.SCROLL_STATE_SETTLING -> scrolling = true
            }
        }
    }

    private inner class SimpleHolder(itemView: View) : ViewHolder(itemView)

    private inner class SpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Header rows fill the whole row. Every picture or ad cell takes one column.
            return if (hasBanner && position < headerCount) spanCount else 1
        }
    }
}
