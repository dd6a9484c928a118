/*
 * Shows a horizontal strip of square picture tiles backed by the pics list. PicAdapter creates a
 * ChosenHolder for each tile, and bind fills its coin, collect and image views from the Picture at
 * that position. Each holder stores itself as the tag of its mask view. The single onClick on the
 * outer view reads that tag back to get an adapter position and passes it to mPicListener.
 * SpacingDecoration gives the first and last tiles the wider edge gap on their outer side.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.billing.BillingManager
import com.learn.draw.sub.listener.HomeListListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.loader.PictureLoadTask
import com.my.fast.scan.R
import image.cache.BitmapLoader

class CarefullyChosenRecyclerView(context: Context, var pics: ArrayList<Picture>) : RecyclerView(context), View.OnClickListener {

    private val edgeSpacing = resources.getDimensionPixelSize(R.dimen.dimen_16dp)
    private val sideSpacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    private val verticalSpacing = resources.getDimensionPixelSize(R.dimen.dimen_8dp)
    /**
     * The tile width splits the screen width, minus one edge gap and the gaps between tiles, into
     * 3.5 shares on large screens or 2.5 otherwise. Example for a small screen with width 1080,
     * edge 48 and side 24: (1080 - 48 - 96) * 2 / 5 = 374 px after integer division.
     */
    private val itemWidth = if (ScreenSizeChecker.isLargeScreen(context)) {
        (resources.displayMetrics.widthPixels - edgeSpacing - sideSpacing * 6) * 2 / 7
    } else {
        (resources.displayMetrics.widthPixels - edgeSpacing - sideSpacing * 4) * 2 / 5
    }

    init {
        adapter = PicAdapter()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        addItemDecoration(SpacingDecoration())
    }


    override fun onClick(v: View?) {
        // Reacts only to taps on a mask whose tag was set by bind, and only when a listener is
        // attached. Other clicks are dropped.
        if (v?.id == R.id.mask && v.tag != null && mPicListener != null) {
            mPicListener!!.onChosenPicClick((v.tag as ChosenHolder).adapterPosition)
        }
    }

    private inner class SpacingDecoration : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val position = parent.getChildAdapterPosition(view)
            // getChildAdapterPosition returns NO_POSITION (-1) for a view with no current adapter
            // position, so no offsets are set for it.
            if (position < 0) {
                return
            }
            outRect.top = verticalSpacing
            outRect.bottom = verticalSpacing
            // Position 0 gets the edge gap on its left, and the last position gets it on its
            // right. With pics.size 5, positions 1 to 3 get sideSpacing on both sides.
            if (position == 0) {
                outRect.left = edgeSpacing
                outRect.right = sideSpacing
            } else if (position == pics.size - 1) {
                outRect.left = sideSpacing
                outRect.right = edgeSpacing
            } else {
                outRect.left = sideSpacing
                outRect.right = sideSpacing
            }
        }
    }

    inner class PicAdapter : Adapter<ChosenHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChosenHolder {
            // Inflating with a null root leaves the view without layout params, so they are set
            // here to a square of itemWidth by itemWidth.
            val itemView = View.inflate(context, R.layout.item_pic, null)
            itemView.layoutParams = LayoutParams(itemWidth, itemWidth)
            return ChosenHolder(itemView)
        }

        override fun onBindViewHolder(holder: ChosenHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return pics.size
        }
    }

    inner class ChosenHolder(itemView: View) : ViewHolder(itemView) {

        private val maskView: View = itemView.findViewById(R.id.mask)
        private val collectView: View = itemView.findViewById(R.id.collect)
        private val newTagView: View = itemView.findViewById(R.id.new_tag)
        private val coinView: View = itemView.findViewById(R.id.coin)
        private val imageView: ImageView = itemView.findViewById(R.id.img)


        init {
            maskView.setOnClickListener(this@CarefullyChosenRecyclerView)
            newTagView.visibility = INVISIBLE
        }

        fun bind(picPos: Int) {
            // onClick reads this tag back to find the holder's current adapter position.
            maskView.tag = this
            val entity = pics[picPos]
            // The coin is hidden for isFree, isUnlocked or VIP. Otherwise it is shown, and its selected
            // state follows isLockShown.
            if (entity.isFree || entity.isUnlocked || BillingManager.isVipEnabled()) {
                coinView.visibility = INVISIBLE
            } else {
                if (entity.isLockShown) {
                    coinView.visibility = View.VISIBLE
                    coinView.isSelected = true
                } else {
                    coinView.visibility = View.VISIBLE
                    coinView.isSelected = false
                }
            }
            collectView.visibility = if (entity.isCollected) VISIBLE else INVISIBLE
            BitmapLoader.load(PictureLoadTask(entity, imageView))
        }

    }

    var mPicListener: HomeListListener? = null

}
