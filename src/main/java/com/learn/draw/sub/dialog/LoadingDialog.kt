/*
 * Shows a fixed square loading layout whose side is a dimension resource. The caller shows and
 * dismisses it around the work. A tap outside does not cancel it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import com.my.fast.scan.R

class LoadingDialog(context: Context) : BaseDialog(context) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_loading, null)
        val size = context.resources.getDimensionPixelSize(R.dimen.dimen_100dp)
        setCanceledOnTouchOutside(false)
        // Key events are passed to ignoreKeyEvent before default handling.
        setOnKeyListener(::ignoreKeyEvent)
        addContentView(root, ViewGroup.LayoutParams(size, size))
    }

    private fun ignoreKeyEvent(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

}
