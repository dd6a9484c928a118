/*
 * Base for the app's dialogs. It holds one action listener that subclasses call with numeric
 * codes, makes the window full screen on KitKat and later, and dims whatever is behind it when
 * shown. Setters return the dialog, so calls can be chained before show.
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

open class BaseDialog(context: Context) : Dialog(context, R.style.Dialog) {
    /**
     * Subclasses can read it, but only setListener writes it.
     */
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

    fun withDismissListener(listener: DialogInterface.OnDismissListener?): BaseDialog {
        // Passes straight to Dialog's own dismiss listener. Null removes it.
        super.setOnDismissListener(listener)
        return this
    }

    fun setListener(clickListener: DialogActionListener): BaseDialog {
        this.listener = clickListener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        // The window attributes are changed before super.show, so the dialog first appears with
        // zero decor padding and a 0.7 dim.
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams: WindowManager.LayoutParams = window!!.attributes
        // ORing with FLAG_DIM_BEHIND turns that bit on. Every
        // other flag is kept.
        layoutParams.flags = (layoutParams.flags) or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.7f
        window!!.attributes = layoutParams
        super.show()
    }
}
