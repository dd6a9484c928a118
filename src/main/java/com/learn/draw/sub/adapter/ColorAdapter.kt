/*
 * Backs a row of color swatches whose adapter positions map onto three sources: position 0 is the
 * rainbow entry with no single color, positions 1 and 2 are read from theme attributes, and each
 * position n from 3 on shows colors[n - 3]. A click reports the choice to the PaletteListener,
 * stores the position in selectedPosition and rebinds every row, so only that swatch draws its
 * highlight. select, selectedColor, colorIndex and setCustomColor all read or write
 * selectedPosition through this same mapping.
 */
package com.learn.draw.sub.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.PaletteListener
import com.learn.draw.sub.holder.ColorViewHolder
import com.learn.draw.sub.view.ColorItemView
import com.my.fast.scan.R
import app.prefs.PrefUtil

class ColorAdapter(private val context: Context,
                   var colors: IntArray,
                   private val listener: PaletteListener) : RecyclerView.Adapter<ColorViewHolder>(), View.OnClickListener {

    private val defaultColors = IntArray(2)
    private var selectedPosition = 0

    fun select(isTransparent: Boolean, index: Int) {
        // Index 0 maps to position 1, the first theme color, and index 2 maps to position 3, which
        // is colors[0].
        selectedPosition = if (isTransparent) 0 else index + 1
    }

    /**
     * Null means the rainbow entry is selected.
     */
    fun selectedColor(): Int? = when (selectedPosition) {
        0 -> null
        1 -> defaultColors[0]
        2 -> defaultColors[1]
        else -> colors[selectedPosition - 3]
    }

    /**
     * This is the inverse of select: position 3 gives 2, and the rainbow position gives -1.
     */
    fun colorIndex(): Int = selectedPosition - 1

    /**
     * This block runs after defaultColors exists, because Kotlin runs property initializers and
     * init blocks in declaration order. A missing attribute reads as 0.
     */
    init {
        val ta = context.obtainStyledAttributes(null, intArrayOf(R.attr.svgLineColor, R.attr.canvasBg))
        defaultColors[0] = ta.getColor(0, 0)
        defaultColors[1] = ta.getColor(1, 0)
        ta.recycle()
    }

    fun setCustomColor(color: Int) {
        // Only custom slots are written. The rainbow entry and the two theme colors are left
        // unchanged.
        if (selectedPosition > 2) colors[selectedPosition - 3] = color
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // Fixed entries highlight with TYPE_BITMAP, and custom slots highlight with TYPE_RECT.
        when (position) {
            0 -> holder.bindColorful(if (position == selectedPosition) ColorItemView.TYPE_BITMAP else ColorItemView.TYPE_NONE)
            1 -> holder.bindColor(defaultColors[0], if (position == selectedPosition) ColorItemView.TYPE_BITMAP else ColorItemView.TYPE_NONE)
            2 -> holder.bindColor(defaultColors[1], if (position == selectedPosition) ColorItemView.TYPE_BITMAP else ColorItemView.TYPE_NONE)
            else -> holder.bindColor(colors[position - 3], if (position == selectedPosition) ColorItemView.TYPE_RECT else ColorItemView.TYPE_NONE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val colorItemView = ColorItemView(context)
        val size = context.resources.getDimensionPixelSize(R.dimen.dimen_36dp)
        colorItemView.layoutParams = RecyclerView.LayoutParams(size, size)
        colorItemView.setOnClickListener(this)
        return ColorViewHolder(colorItemView)
    }

    override fun getItemCount(): Int = 3 + colors.size

    override fun onClick(v: View?) {
        val holder = v?.tag
        if (holder is ColorViewHolder) {
            val position = holder.adapterPosition
            when (position) {
                0 -> listener.onRainbowSelected()
                1 -> listener.onColorSelected(defaultColors[0])
                2 -> listener.onColorSelected(defaultColors[1])
                // This branch is only reached for positions 3 and above, because 0 to 2 match
                // first. Tapping the custom slot that is already selected asks to edit it instead
                // of selecting it again.
                selectedPosition -> listener.onEditSlot(position - 3)
                else -> {
                    // A holder with no adapter position (-1) is ignored, and selectedPosition
                    // stays unchanged.
                    if (position == -1) return
                    // The preference defaults to true, so onShowPaletteTip is called until it is set to
                    // false.
                    if (PrefUtil.getBoolean(context, "color_panel_tip", true)) {
                        listener.onShowPaletteTip()
                    }
                    listener.onColorSelected(colors[position - 3])
                }
            }
            // Every branch except the early return ends here, so the clicked row becomes the
            // highlighted one.
            selectedPosition = position
            notifyDataSetChanged()
        }
    }
}
