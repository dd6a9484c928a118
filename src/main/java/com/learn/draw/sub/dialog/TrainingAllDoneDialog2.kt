/*
 * Builds a dialog from the dialog_training_all_done layout whose cancel view dismisses it.
 * Inflation and click wiring all happen in the constructor, so the dialog is ready to show as soon
 * as it is created.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

class TrainingAllDoneDialog2 (context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val contentView = inflater.inflate(R.layout.dialog_training_all_done, null)
        // The !! makes construction throw if the layout has no view with id cancel.
        contentView.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)

        // Width is the dimen_316dp resource converted to pixels for the current density, and
        // height wraps the content.
        addContentView(
            contentView, ViewGroup.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.dimen_316dp),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    override fun onClick(v: View?) {
        dismiss()
    }
}
