/*
 * Builds a dialog from the dialog_training_desc layout and closes it when its cancel view is
 * tapped. All setup runs in the constructor, so show can be called right after creating it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

class TrainingDescDialog2(context: Context) : BaseDialog(context), View.OnClickListener {
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.dialog_training_desc, null)
        // The !! makes construction fail if the layout has no cancel view.
        contentView.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        // The fixed width comes from dimen_316dp in pixels, and the height follows the content.
        addContentView(
            contentView,
            ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    override fun onClick(v: View?) {
        dismiss()
    }
}
