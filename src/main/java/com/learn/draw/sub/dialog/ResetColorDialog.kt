/*
 * Asks whether to reset the saved line and coloring palettes. Confirming reads two color-array
 * resources, writes each through ColorRepository under its own key, reports action 23 and closes.
 * Cancel only closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.learn.draw.sub.repository.ColorRepository
import com.my.fast.scan.R

class ResetColorDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_reset_color, null)
        root.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.reset_confirm)!!.setOnClickListener(this)
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.reset_confirm -> {
                // The palette size follows the resource array. An array of 12 entries yields an
                // IntArray of 12.
                val lineColorsHolder = context.resources.obtainTypedArray(R.array.lightLineColors)
                val lineColors = IntArray(lineColorsHolder.length())
                for (i in 0 until lineColorsHolder.length()) {
                    // An entry that is not a color falls back to opaque black.
                    lineColors[i] = lineColorsHolder.getColor(i, 0xff000000.toInt())
                }
                // The TypedArray must be recycled after the loop and must not be read afterwards.
                lineColorsHolder.recycle()
                // Replaces the stored line colors. The coloring palette follows in the same way,
                // so the listener runs only after both writes.
                ColorRepository().replaceColors(lineColors, ColorRepository.lineColorsKey())
                val coloringColorsHolder = context.resources.obtainTypedArray(R.array.lightColoringColors)
                val coloringColors = IntArray(coloringColorsHolder.length())
                for (i in 0 until coloringColorsHolder.length()) {
                    coloringColors[i] = coloringColorsHolder.getColor(i, 0xff000000.toInt())
                }
                coloringColorsHolder.recycle()
                ColorRepository().replaceColors(coloringColors, ColorRepository.coloringColorsKey())
                listener?.onDialogAction(23)
            }
        }
        // Both buttons dismiss; only reset_confirm changes data.
        dismiss()
    }

}
