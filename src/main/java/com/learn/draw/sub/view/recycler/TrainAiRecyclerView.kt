/*
 * Shows a grid of TrainAi images with two columns, or three on a large screen, and reports which
 * cell was tapped. setUp fixes the column count, the spacing and a cell width taken from the
 * screen width. setData must run first, because it installs the adapter and the spacing
 * decoration; updateItems only swaps the list and refreshes the existing adapter. Each holder
 * stores itself in its mask view's tag so that onClick can turn a tap back into an adapter
 * position.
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
import com.learn.draw.sub.listener.ItemClickListener
import com.learn.draw.sub.config.ScreenSizeChecker
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.loader.TrainAiLoadTask
import com.my.fast.scan.R
import image.cache.BitmapLoader

/**
 * 功能:学习的图片显示
 */
class TrainAiRecyclerView : RecyclerView, View.OnClickListener {

    private var spanCount = 2
    private var spacing = 0//外部间距
    private var itemWidth = 0//Item宽度
    var listener: ItemClickListener? = null//点击的回调
    private var items: List<TrainAi>? = null

    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setUp()
    }

    private fun setUp() {
        // Per the formula below, with a 1080 px width, 18 px spacing and 2 columns, each cell is
        // (1080 - 18*6) / 2 = 486 px wide.
        spanCount = if (ScreenSizeChecker.isLargeScreen(context)) 3 else 2
        spacing = resources.getDimensionPixelOffset(R.dimen.dimen_6dp)
        layoutManager = GridLayoutManager(context, spanCount)
        // Subtracts a left and a right margin for every column plus two more spacings, then splits
        // the rest evenly. The result is screen-based, not view-based.
        itemWidth = (resources.displayMetrics.widthPixels - spacing * (spanCount * 2 + 2)) / spanCount
    }

    fun updateItems(items: List<TrainAi>) {
        this.items = items
        // Has no effect until setData has created an adapter.
        adapter?.notifyDataSetChanged()
    }

    /**
     * 点击图片，回调其位置
     * @param view View
     */
    override fun onClick(view: View?) {
        val holder = view?.tag ?: return
        // The tag is always the TrainHolder stored by bind, so the cast holds for mask views.
        val position = (holder as TrainHolder).adapterPosition
        // Drops taps on holders that are unbound or pending layout (position -1) and on positions
        // beyond a list that has since shrunk.
        if (position < 0 || position >= (items?.size ?: 0)) {
            return
        }
        listener?.onItemClick(position)
    }

    /**
     * 设置数据并创建适配器
     * @param list List<TrainAi>
     */
    fun setData(list: List<TrainAi>) {
        items = list
        adapter = TrainAdapter()
        // Adds another decoration on every call.
        addItemDecoration(SpacingDecoration())
    }

    private inner class TrainAdapter : Adapter<TrainHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrainHolder {
            val container = View.inflate(context, R.layout.item_train_ai, null)
            val itemWidth = itemWidth
            // Keeps an 18:13 aspect, for example 486 * 13 / 18 = 351 px tall.
            val itemHeight = itemWidth * 13 / 18
            val lp = LayoutParams(itemWidth, itemHeight)
            lp.leftMargin = spacing
            lp.rightMargin = spacing
            lp.topMargin = spacing
            lp.bottomMargin = spacing
            container.layoutParams = lp
            return TrainHolder(container)
        }

        override fun onBindViewHolder(holder: TrainHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    private inner class SpacingDecoration : ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State
        ) {

            val position = parent.getChildAdapterPosition(view)
            if (position == -1) {
                return
            }
            // Only first-row cells get a top offset, which adds to their top margin.
            if (position < spanCount) {
                outRect.top = spacing
            }
            // The left side is the 1-based row of the item, and the right side is the row count
            // rounded up. With 5 items and 2 columns there are 3 rows, so position 4 gives row 3
            // and receives a bottom offset, while position 3 gives row 2 and does not.
            if (((position + spanCount) / spanCount == ((adapter?.itemCount ?: 0) + spanCount - 1) / spanCount)) {
                outRect.bottom = spacing
            }
        }
    }

    private inner class TrainHolder(container: View) : ViewHolder(container) {

        private val image: ImageView = container.findViewById(R.id.img)
        private val scoreText: TextView = container.findViewById(R.id.score_text)
        private val scoreView: View = container.findViewById(R.id.score)
        private val mask: View = container.findViewById(R.id.mask)

        init {
            mask.setOnClickListener(this@TrainAiRecyclerView)
        }

        /**
         * 填充图片
         * @param position Int
         */
        fun bind(position: Int) {
            // The tag is set before the early returns, so even an empty cell can be resolved in
            // onClick.
            mask.tag = this
            val items = items ?: return
            if (position >= items.size) {
                return
            }
            val trainAi = items[position]
            // TrainAiLoadTask receives the views and fills the image and score asynchronously
            // through BitmapLoader.
            BitmapLoader.load(
                TrainAiLoadTask(
                    trainAi, scoreView, scoreText, image
                )
            )
        }
    }
}
