package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

/**
 * Tells that the picture or video was saved to the gallery. The button closes it.
 */
class ShareResultDialog(context: Context) : BaseDialogWithShowListener(context) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_share_result, null)
        root.findViewById<View>(R.id.result_ok)!!.setOnClickListener { dismiss() }
        addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
