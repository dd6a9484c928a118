/*
 * Offers to unlock a sticker through a reward ad or a subscription and reports action 24 or 25 to
 * the listener. Every click, including cancel, closes the dialog after any report.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.learn.draw.sub.ad.RewardVideo
import com.my.fast.scan.R

class StickerAdUnlockDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_ad_unlock_sticker, null)
        view.findViewById<View>(R.id.ad_unlock_btn)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.sub_unlock_btn)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        // When no sticker reward ad is available, the ad button and its first two children are
        // disabled, so that button sends no clicks.
        if (!RewardVideo.UNLOCK_STICKER.hasAd()) {
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).setEnabled(false)
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).getChildAt(0).setEnabled(false)
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).getChildAt(1).setEnabled(false)
        }
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    /**
     * Cancel falls into the empty branch, so it closes the dialog without calling the listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ad_unlock_btn -> {
                listener?.onDialogAction(24)
            }
            R.id.sub_unlock_btn -> {
                listener?.onDialogAction(25)
            }
            else -> {
            }
        }
        this.dismiss()
    }
}
