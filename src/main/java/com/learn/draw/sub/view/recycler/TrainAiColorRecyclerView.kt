/*
 * Shows a horizontal palette of color swatches and tracks one selected index. setColors replaces
 * the palette and resets the selection to the first entry, and tapping a swatch moves the
 * selection; both report the chosen color to ColorSelectedListener. onMeasure recomputes the gap
 * between swatches from the available width, and ColorItemDecoration applies that gap, the outer
 * margin and the vertical inset. Every constructor runs the same setup, reading dimensions before
 * attaching the layout manager, adapter and decoration.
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

class TrainAiColorRecyclerView : RecyclerView, View.OnClickListener {
    private var margin: Int = 0
    private var colorSize: Int = 0
    private var itemPadding: Int = 0

    /**
     * Vertical offset that centers a swatch within the tool height: half the difference between
     * the two dimensions.
     */
    private var inset: Int = 0
    /**
     * Index into colors of the highlighted swatch; it points at a real color only while colors is
     * non-empty.
     */
    private var selectedPosition: Int = 0
    private var colors: IntArray = IntArray(0)
    var listener: ColorSelectedListener? = null


    constructor(context: Context) : super(context) {
        this.margin = resources.getDimensionPixelOffset(R.dimen.training_colors_margin)
        this.colorSize = resources.getDimensionPixelSize(R.dimen.training_tool_colors)
        this.itemPadding = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
        this.inset = (resources.getDimensionPixelSize(R.dimen.training_tool_height) - resources.getDimensionPixelSize(
                R.dimen.training_tool_colors)) / 2
        this.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        this.adapter = ColorAdapter()
        this.addItemDecoration(ColorItemDecoration())
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.margin = resources.getDimensionPixelOffset(R.dimen.training_colors_margin)
        this.colorSize = resources.getDimensionPixelSize(R.dimen.training_tool_colors)
        this.itemPadding = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
        this.inset = (resources.getDimensionPixelSize(R.dimen.training_tool_height) - resources.getDimensionPixelSize(
                R.dimen.training_tool_colors)) / 2
        this.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        this.adapter = ColorAdapter()
        this.addItemDecoration(ColorItemDecoration())
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr) {
        this.margin = resources.getDimensionPixelOffset(R.dimen.training_colors_margin)
        this.colorSize = resources.getDimensionPixelSize(R.dimen.training_tool_colors)
        this.itemPadding = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
        this.inset = (resources.getDimensionPixelSize(R.dimen.training_tool_height) - resources.getDimensionPixelSize(
                R.dimen.training_tool_colors)) / 2
        this.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        this.adapter = ColorAdapter()
        this.addItemDecoration(ColorItemDecoration())
    }

    fun setColors(colors: IntArray) {
        this.colors = colors
        this.selectedPosition = 0
        this.adapter?.notifyDataSetChanged()
        // Selection resets to the first color; a picture without fills has none.
        colors.firstOrNull()?.let { this.listener?.onColorSelected(it) }
    }

    override fun onClick(v: View?) {
        (v?.tag as? ViewHolder)?.let {
            if (it.adapterPosition != -1) {
                selectedPosition = it.adapterPosition
                // Rebinding all items clears the highlight on the old swatch and sets it on the
                // new one.
                this.adapter?.notifyDataSetChanged()
                this.listener?.onColorSelected(colors[selectedPosition])
            }
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        val width = MeasureSpec.getSize(widthSpec)
        // A zero width, as an unspecified measure spec gives, keeps the previous padding.
        if (width != 0) {
            val padding = resources.getDimensionPixelSize(R.dimen.training_colors_padding)
            val size = colorSize + padding * 2
            // The width left after the start margin and half a swatch is split into slots of one
            // swatch plus padding on each side; count is the number of full slots and last is the
            // remainder.
            val count = (width - margin - colorSize / 2) / size
            val last = (width - margin - colorSize / 2) % size
            if (count <= 0) {
                return
            }
            // Spread the leftover width over the items, or squeeze in one more item
            this.itemPadding = if (last < colorSize / 2 + padding) {
                last / count / 2 + padding
            } else {
                padding - (size - last) / (count + 1) / 2
            }
            // The decoration reads itemPadding during layout, so items are rebound to pick up the
            // new gap.
            this.adapter?.notifyDataSetChanged()
        }
    }


    inner class ColorAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            return colors.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Every item comes from onCreateViewHolder, so the cast holds; the selected state
            // follows selectedPosition on each bind.
            val colorItemView = holder.itemView as TrainingColorItemView
            colorItemView.setColor(colors[position])
            colorItemView.isSelected = position == selectedPosition
            colorItemView.tag = holder
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = TrainingColorItemView(context)
            // Swatches are colorSize squares, and the decoration supplies all spacing around them.
            view.layoutParams = LayoutParams(colorSize, colorSize)
            view.setOnClickListener(this@TrainAiColorRecyclerView)
            return object : ViewHolder(view) {}
        }

    }

    private inner class ColorItemDecoration : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val pos: Int = parent.getChildAdapterPosition(view)
            if (pos != NO_POSITION) {
                // The first swatch gets the outer margin on the left, the last gets it on the
                // right, and all others get itemPadding on both sides; with one color only the
                // first branch applies.
                if (pos == 0) {
                    outRect.left = margin
                    outRect.right = itemPadding
                } else if (pos == colors.size - 1) {
                    outRect.left = itemPadding
                    outRect.right = margin
                } else {
                    outRect.left = itemPadding
                    outRect.right = itemPadding
                }
                outRect.top = inset
                outRect.bottom = inset
            }

        }

    }
}
