/*
 * Shows a message when all training is done; its only wired button, cancel, closes the dialog
 * without notifying any listener.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

class TrainingAllDoneDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_training_all_done, null)
        root.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        // The width comes from the shared dimension resource and the height wraps the content, as
        // in the other message dialogs.
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        dismiss()
    }

}
