/*
 * Builds the popup for a chosen picture, offering collect, normal paint, glow paint, coloring and
 * cancel, with a preview image. Callers chain setCollectSelected and one of the two image setters
 * after construction. Taps report numeric actions to the listener and dismiss the dialog. Collect
 * is the exception: it toggles its state, reports action 1 and keeps the dialog open.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import image.cache.BitmapLoader
import view.target.PathTarget
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.loader.PictureLoadTask
import com.my.fast.scan.R
import kotlin.math.max

class NewPicDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    private val collectButton:View
    private val imageView:ImageView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_new_pic, null)
        root.findViewById<View>(R.id.collect)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.normal_paint_btn)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.glow_paint_btn)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.coloring)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        //两个文字标签取较宽者的宽度
        val text1 = root.findViewById<View>(R.id.normal_text)!!
        val text2 = root.findViewById<View>(R.id.glow_text)!!
        root.findViewById<View>(R.id.coloring_text)
        // A measure spec of 0 is UNSPECIFIED with size 0, so each label reports its natural
        // unconstrained width.
        text1.measure(0, 0)
        text2.measure(0, 0)
        val width = max(text1.measuredWidth, text2.measuredWidth)
        // Both labels take the wider width so the two paint buttons line up. For example, natural
        // widths of 80 and 120 px both become 120.
        text1.layoutParams.width = width
        text2.layoutParams.width = width
        collectButton = root.findViewById<View>(R.id.collect)!!
        imageView = root.findViewById<ImageView>(R.id.img)!!
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A null argument removes the collect button, and a Boolean sets its selected state.
     */
    fun setCollectSelected(selected: Boolean?): NewPicDialog {
        when (selected) {
            null -> collectButton.visibility = View.GONE
            else -> collectButton.isSelected = selected
        }
        return this
    }

    fun setImagePath(path:String): NewPicDialog {

        // Hands the file path and target view to BitmapLoader, which fills imageView. Nothing is
        // decoded here.
        BitmapLoader.load(PathTarget(path, imageView))
        return this
    }

    fun setImageModel(pic:Picture): NewPicDialog {
        // Loads from a Picture model through PictureLoadTask instead of from a path.
        BitmapLoader.load(PictureLoadTask(pic, imageView))
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.collect -> {
                collectButton.isSelected = !collectButton.isSelected
                listener?.onDialogAction(1)
                return//不关闭
            }
            R.id.normal_paint_btn -> listener?.onDialogAction(3)
            R.id.glow_paint_btn -> listener?.onDialogAction(4)
            R.id.coloring ->listener?.onDialogAction(2)
        }
        // Reached by every tap except collect; cancel only dismisses.
        dismiss()
    }

}
