/*
 * Shows a fixed message layout that closes itself about two seconds after it is constructed, with
 * no buttons or listener. The window is full screen on KitKat and later, and nothing behind it is
 * darkened.
 */
package com.learn.draw.sub.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager

import com.my.fast.scan.R

class ClearStickerDialog(context: Context) : Dialog(context, R.style.Dialog) {
    private fun setFullscreenFlags() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        this.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        super.onCreate(savedInstanceState)
    }

    override fun show() {
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams: WindowManager.LayoutParams = window!!.attributes
        // Plain assignment replaces the whole flag word, so FLAG_DIM_BEHIND is the only bit set
        // here. With dimAmount 0 the background is not darkened.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.0f
        window!!.attributes = layoutParams
        super.show()
    }

    companion object {
        /**
         * For an Activity, dismiss is called only while the Activity is neither finishing nor, on
         * API 17 and later, destroyed. Any other context dismisses directly and ignores any
         * exception that dismiss throws.
         */
        private fun dismissIfAlive(context: Context?, dialog: ClearStickerDialog) {
            if (context is Activity) {
                if (!context.isFinishing && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (context as Activity).isDestroyed)) {
                    dialog.dismiss()
                }
            } else {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                }
            }
        }
    }

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        addContentView(inflater.inflate(R.layout.dialog_clear_sticker, null), ViewGroup.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dimen_316dp), -2))
        // Handler() binds to the looper of the thread that builds the dialog. The 2000 ms timer
        // starts at construction, not when the dialog is shown.
        Handler().postDelayed({ dismissIfAlive(context, this) }, 2000)
    }
}
