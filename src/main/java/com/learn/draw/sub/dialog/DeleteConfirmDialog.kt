/*
 * Asks the user to confirm a delete. Tapping delete reports action 13 to the listener, if one is
 * set. Tapping keep reports nothing. Either tap closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

class DeleteConfirmDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_delete_confirm, null)
        root.findViewById<View>(R.id.delete)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.keep)!!.setOnClickListener(this)
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.delete -> listener?.onDialogAction(13)
        }
        dismiss()
    }

}
