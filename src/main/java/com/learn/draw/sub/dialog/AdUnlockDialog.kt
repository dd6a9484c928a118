/*
 * Shows a picture with buttons to unlock it by reward ad or by subscription, plus a collect
 * toggle. Each click becomes a numeric action code for the listener held by BaseDialog. Callers
 * chain setCollected and then loadPath or loadPicture on the returned instance before showing it.
 * The unlock and cancel buttons close the dialog after reporting. Collect only flips its selected
 * state and reports, and the dialog stays open.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.loader.PictureLoadTask
import com.my.fast.scan.R
import image.cache.BitmapLoader
import view.target.PathTarget

class AdUnlockDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private val imageView: ImageView
    private val collectButton: View

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_ad_unlock, null)
        view.findViewById<View>(R.id.ad_unlock_btn)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.sub_unlock_btn)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.collect)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        // When no picture reward ad is available, the ad button and its first two children are
        // disabled, so they look inactive and the button sends no clicks.
        if (!RewardVideo.UNLOCK_PIC.hasAd()) {
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).setEnabled(false)
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).getChildAt(0).setEnabled(false)
            (view.findViewById<View>(R.id.ad_unlock_btn) as LinearLayout).getChildAt(1).setEnabled(false)
        }
        this.imageView = view.findViewById<View>(R.id.img) as ImageView
        this.collectButton = view.findViewById<View>(R.id.collect)!!
        // Width is the 316dp dimension in pixels, and -2 is WRAP_CONTENT for the height.
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    /**
     * Null hides the collect button entirely. True or false sets its selected state.
     */
    fun setCollected(collected: Boolean?): AdUnlockDialog {
        if (collected == null) {
            collectButton.visibility = View.GONE
        } else {
            collectButton.setSelected(collected)
        }
        return this
    }

    /**
     * The image is loaded into imageView through BitmapLoader, and the method returns this so
     * calls can be chained.
     */
    fun loadPath(path: String): AdUnlockDialog {
        BitmapLoader.load(PathTarget(path, imageView))
        return this
    }

    fun loadPicture(picture: Picture): AdUnlockDialog {
        BitmapLoader.load(PictureLoadTask(picture, imageView))
        return this
    }

    public override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ad_unlock_btn -> {
                listener?.onDialogAction(5)
            }
            // The selection is flipped before action 7 is sent, and the early return skips
            // dismiss.
            R.id.collect -> {
                collectButton.setSelected(!collectButton.isSelected())
                listener?.onDialogAction(7)
                return
            }
            R.id.sub_unlock_btn -> {
                listener?.onDialogAction(6)
            }
            else -> {
            }
        }
        this.dismiss()
    }
}
