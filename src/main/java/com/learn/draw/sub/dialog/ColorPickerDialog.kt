/*
 * Wraps a ColorPicker to edit one entry of a color array owned by the caller. setColors seeds the
 * picker from colors[index], and onColorChanged tracks the latest color picked. Pressing sure
 * writes that color back into the same array slot and then sends action 22. The eyedropper sends
 * action 21 and closes without writing anything.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.learn.draw.sub.listener.ColorPickListener
import com.learn.draw.sub.widget.ColorPicker
import com.my.fast.scan.R

class ColorPickerDialog(context: Context) : BaseDialog(context), View.OnClickListener, ColorPickListener {
    private val picker: ColorPicker
    private var colors: IntArray? = null
    private var selectedIndex: Int = 0
    /**
     * Latest color from the picker. It starts as the array entry, or 0 when no array was given.
     */
    private var currentColor: Int = 0
    private var defaultColor: Int = 0xff000000.toInt()

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_color_picker, null)
        this.picker = view.findViewById<View>(R.id.color_picker) as ColorPicker
        picker.setIndicatorCircleOnly(true)
        picker.setListener(this)
        view.findViewById<View>(R.id.sure)!!.setOnClickListener(this)
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    override fun onColorChanged(color: Int) {
        currentColor = color
    }

    override fun onEyedropper() {
        listener?.onDialogAction(21)
        dismiss()
    }

    /**
     * index must lie inside colorArr. For [a, b] with index 1, the picker's previous color is b.
     * Picking c and pressing sure leaves the array as [a, c].
     */
    fun setColors(colorArr: IntArray?, index: Int, defColor: Int): ColorPickerDialog {
        colors = colorArr
        selectedIndex = index
        defaultColor = defColor
        var color = 0
        if (colors != null) {
            color = colors!![selectedIndex]
        }
        this.currentColor = color
        this.picker.setPrevColor(this.currentColor)
        this.picker.setDefaultColor(defColor)
        return this
    }

    public override fun onClick(view: View?) {
        when (view?.id) {
            R.id.sure -> {
                if (colors != null) {
                    colors!![selectedIndex] = currentColor
                }
                listener?.onDialogAction(22)
            }

            else -> {
            }
        }
        this.dismiss()
    }
}
