/*
 * Sets up dialogs the same way as BaseDialog and adds a chainable setter for a show listener. Its
 * show clears the dim-behind flag instead of setting it. Subclasses report clicks through the
 * shared action listener. Full screen is applied in onCreate on KitKat and later.
 */
package com.learn.draw.sub.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import com.learn.draw.sub.listener.DialogActionListener
import com.my.fast.scan.R

open class BaseDialogWithShowListener(context: Context) : Dialog(context, R.style.Dialog) {
    protected var listener: DialogActionListener? = null
        private set

    private fun setFullscreenFlags() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        this.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    // Subclasses report clicks by passing an action code to listener?.onDialogAction. With no listener
    // set, clicks only dismiss.

    fun withDismissListener(listener: DialogInterface.OnDismissListener?): BaseDialogWithShowListener {
        super.setOnDismissListener(listener)
        return this
    }

    /**
     * Passes through to Dialog's own show listener, which runs once the dialog is on screen. Null
     * removes it.
     */
    fun withShowListener(listener: DialogInterface.OnShowListener?): BaseDialogWithShowListener {
        super.setOnShowListener(listener)
        return this
    }

    fun setListener(clickListener: DialogActionListener): BaseDialogWithShowListener {
        this.listener = clickListener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams: WindowManager.LayoutParams = window!!.attributes
        // ANDing with the flag's inverse clears only that bit and keeps every other flag. The
        // window uses dimAmount only while FLAG_DIM_BEHIND is set.
        layoutParams.flags = (layoutParams.flags) and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        layoutParams.dimAmount = 0.7f
        window!!.attributes = layoutParams
        super.show()
    }
}
