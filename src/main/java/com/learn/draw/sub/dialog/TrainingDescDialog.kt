/*
 * Shows a static training description whose cancel button simply closes it, with no listener call.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.my.fast.scan.R

class TrainingDescDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_training_desc, null)
        view.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        // Width is the 316dp dimension, and the height wraps the content.
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    /**
     * Only cancel has this click listener, so every call here is a cancel press.
     */
    override fun onClick(view: View?) {
        this.dismiss()
    }
}
