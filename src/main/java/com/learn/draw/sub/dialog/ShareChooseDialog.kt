/*
 * Lets the user choose between sharing a video and sharing a picture. A tap reports action 19 or
 * 20 to the listener, if one is set. Both buttons close the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

class ShareChooseDialog(context: Context) : BaseDialogWithShowListener(context), View.OnClickListener {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_share_choose, null)
        root.findViewById<View>(R.id.video)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.pic)!!.setOnClickListener(this)
        // The content wraps in both dimensions instead of using the fixed width of the other
        // dialogs.
        addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.video -> listener?.onDialogAction(19)
            R.id.pic -> listener?.onDialogAction(20)
        }
        dismiss()
    }

}
