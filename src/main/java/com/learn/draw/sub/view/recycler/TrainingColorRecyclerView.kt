/*
 * Shows a horizontal strip of nine fixed brush colours and reports the tapped colour as an ARGB
 * int. The adapter binds each chip with its colour and its selected state, taken from
 * selectedIndex, and stores the holder in the view's tag so onClick can recover the position.
 * onMeasure recomputes itemSpacing from the measured width, and ColorSpacingDecoration reads that
 * value for the gaps between chips. Outer edges use sideMargin, and every chip is centred
 * vertically by verticalInset.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.ColorSelectedListener
import com.learn.draw.sub.widget.TrainingColorItemView
import com.my.fast.scan.R

/**
 * 画笔的颜色显示
 */
class TrainingColorRecyclerView : RecyclerView, View.OnClickListener {

    /**
     * Index 0 is the default selection that reset restores.
     */
    private val colors = intArrayOf(
        0xFF000000.toInt(),
        0xFFFB2929.toInt(),
        0xFFFFDF33.toInt(),
        0xFF64FF30.toInt(),
        0xFF3E64FF.toInt(),
        0xFF8F3EFF.toInt(),
        0xFFFF67B6.toInt(),
        0xFFFF9B9B.toInt(),
        0xFF804012.toInt()
    )
    //等待边距 第一个和最后一个与左右不一样，其他相等
    private val sideMargin = resources.getDimensionPixelOffset(R.dimen.training_colors_margin)
    private val colorSize = resources.getDimensionPixelSize(R.dimen.training_tool_colors)
    /**
     * Starts at the padding dimension and is replaced once onMeasure has a non-zero width.
     */
    private var itemSpacing = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
    /**
     * Half the gap between the tool height and the chip size, so chips sit vertically centred.
     */
    private val verticalInset =
        (resources.getDimensionPixelSize(R.dimen.training_tool_height) - resources.getDimensionPixelSize(
            R.dimen.training_tool_colors
        )) / 2

    private var selectedIndex = 0//选择的颜色
    var listener: ColorSelectedListener? = null//监听器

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
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = ColorAdapter()
        addItemDecoration(ColorSpacingDecoration())
    }

    /**
     * 重置为默认的颜色选择
     */
    fun reset() {
        selectedIndex = 0
        // Rebinds every chip so that only index 0 shows as selected. The listener is not called
        // here.
        adapter?.notifyDataSetChanged()
        scrollToPosition(0)
    }

    /**
     * 选择颜色
     * @param view View
     */
    override fun onClick(view: View?) {
        val holder = view?.tag
        if (holder !is ViewHolder) {
            return
        }
        // Position -1 means the holder is not bound to a current item, so the tap is ignored.
        if (holder.adapterPosition == -1) {
            return
        }
        selectedIndex = holder.adapterPosition
        // A full rebind clears the old chip's selected state and sets the new one.
        adapter?.notifyDataSetChanged()
        listener?.onColorSelected(colors[selectedIndex])
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        val sw = MeasureSpec.getSize(widthSpec)
        if (sw == 0) {
            return
        }
        val ps = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
        // The width left after the side margin and half a chip is divided into slots of chip size
        // plus padding on both sides. The count is the number of whole slots, and remain is the
        // leftover.
        val count = (sw - sideMargin - colorSize / 2) / (colorSize + ps * 2)
        val remain = (sw - sideMargin - colorSize / 2) % (colorSize + ps * 2)
        if (count <= 0) {
            return
        }
        // With a small leftover, it is spread as extra spacing over the whole slots. For example,
        // width 1000, margin 20, chip 80 and padding 10 give 940 / 100 = 9 slots with 40 left, so
        // the spacing is 10 + 40/9/2 = 12. Otherwise the spacing is shrunk so one more slot fits:
        // a 70 remainder gives 10 - 30/10/2 = 9.
        if (remain < colorSize / 2 + ps) {
            itemSpacing = ps + remain / count / 2
        } else {
            itemSpacing = ps - (colorSize + ps * 2 - remain) / (count + 1) / 2
        }
        // Forces the chips to be laid out again so the decoration applies the new itemSpacing.
        adapter?.notifyDataSetChanged()
    }

    private inner class ColorAdapter : Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            return colors.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val colorView = holder.itemView as TrainingColorItemView
            colorView.setColor(colors[position])
            colorView.isSelected = position == selectedIndex
            colorView.tag = holder
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val colorView = TrainingColorItemView(context)
            val lp = LayoutParams(colorSize, colorSize)
            colorView.layoutParams = lp
            colorView.setOnClickListener(this@TrainingColorRecyclerView)
            // An anonymous holder is enough, because all state lives in the item view.
            return object : ViewHolder(colorView) {}
        }
    }

    private inner class ColorSpacingDecoration : ItemDecoration() {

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
            // The first and last chips use sideMargin on their outer edge, and every inner edge
            // uses itemSpacing.
            if (position == 0) {
                outRect.left = sideMargin
                outRect.right = itemSpacing
            } else if (position == colors.size - 1) {
                outRect.left = itemSpacing
                outRect.right = sideMargin
            } else {
                outRect.left = itemSpacing
                outRect.right = itemSpacing
            }
            outRect.top = verticalInset
            outRect.bottom = verticalInset
        }
    }
}
