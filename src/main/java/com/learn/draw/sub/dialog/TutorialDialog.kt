/*
 * Walks the user through tutorial pages, each showing a title, a description, an icon and a Lottie
 * animation from the app assets. showStep fills in the page and blocks the single button for a
 * time that depends on the step. onClick either moves from step 1 to step 2 or dismisses the
 * dialog. nextPending is the only state linking the two: step 1 sets it and the next click uses it
 * up. Tapping outside the dialog does not close it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.airbnb.lottie.LottieAnimationView
import com.my.fast.scan.R

class TutorialDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private val contentLayout: LinearLayout
    private val cancelButton: TextView
    /**
     * True only between showing step 1 and the next press of the button.
     */
    private var nextPending: Boolean = false

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_tutorial, null)
        this.contentLayout = view.findViewById<View>(R.id.content) as LinearLayout
        this.cancelButton = view.findViewById<View>(R.id.cancel) as TextView
        this.cancelButton.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    /**
     * The delays are 4300, 3000, 7100 and 3100 ms for steps 1 to 4, and 1 ms for any other value,
     * which still shows the sticker page. Steps 3 and above leave item_desc2 and the button text
     * as they already are.
     */
    fun showStep(step: Int): TutorialDialog {
        val str: String
        var delay: Long = 1

        this.cancelButton.setEnabled(false)
        when (step) {
            1 -> delay = 4300
            2 -> delay = 3000
            3 -> delay = 7100
            4 -> delay = 3100
            else -> {
            }
        }
        // The button stays disabled until the animation has had time to play
        this.cancelButton.postDelayed(Runnable { cancelButton.setEnabled(true) }, delay)

        @DrawableRes var iconRes: Int = 0
        @StringRes var titleRes: Int = 0
        @StringRes var descRes: Int = 0
        when (step) {
            1 -> {
                titleRes = R.string.tutorial_adjust_canvas
                descRes = R.string.tutorial_adjust_canvas_desc1
                contentLayout.findViewById<View>(R.id.item_desc2)!!.setVisibility(View.VISIBLE)
                this.cancelButton.setText(R.string.tutorial_next)
                this.nextPending = true
                iconRes = R.drawable.tutorial_adjust
                str = "lottie/adjust.json"
            }
            2 -> {
                titleRes = R.string.tutorial_area_ctrl
                descRes = R.string.tutorial_area_ctrl_desc
                iconRes = R.drawable.tutorial_area_ctrl
                // INVISIBLE keeps the second description's space in the layout.
                contentLayout.findViewById<View>(R.id.item_desc2)!!.setVisibility(View.INVISIBLE)
                this.cancelButton.setText(R.string.tutorial_close)
                str = "lottie/area_ctrl.json"
            }
            3 -> {
                titleRes = R.string.tutorial_ruler
                descRes = R.string.tutorial_ruler_desc
                iconRes = R.drawable.tutorial_ruler
                str = "lottie/ruler.json"
            }
            else -> {
                titleRes = R.string.tutorial_sticker
                descRes = R.string.tutorial_sticker_desc
                iconRes = R.drawable.tutorial_wand
                str = "lottie/wand.json"
            }
        }

        contentLayout.findViewById<TextView>(R.id.item_title)!!.setText(titleRes)
        contentLayout.findViewById<TextView>(R.id.item_desc)!!.setText(descRes)
        contentLayout.findViewById<ImageView>(R.id.item_img)!!.setImageResource(iconRes)
        val lottie: LottieAnimationView = this.contentLayout.findViewById<View>(R.id.lottie_view) as LottieAnimationView
        // str is an asset file name. The view with id lottie_view is looked up again on every
        // call, so this also finds the replacement view that onClick creates.
        lottie.setAnimation(str)
        lottie.playAnimation()
        return this
    }

    public override fun onClick(view: View?) {
        (findViewById<View>(R.id.lottie_view) as LottieAnimationView).cancelAnimation()
        // Trace: showStep(1) labels the button next and sets the flag. The first press swaps in a
        // new animation view and shows step 2 with the close label. The second press finds the
        // flag cleared and dismisses.
        if (nextPending) {
            nextPending = false
            val lottie: LottieAnimationView = LottieAnimationView(getContext())
            lottie.setRepeatCount(-1)
            lottie.setId(R.id.lottie_view)
            lottie.setLayoutParams(android.widget.LinearLayout.LayoutParams(-2, getContext().getResources().getDimensionPixelSize(R.dimen.tutorial_lottie_height)))
            // The animation view is expected at child index 0 of contentLayout. It is removed, and
            // a new view takes its place with the same id, infinite repeat (-1), wrap-content
            // width and the tutorial_lottie_height height.
            contentLayout.removeViewAt(0)
            this.contentLayout.addView(lottie, 0)
            this.cancelButton.setEnabled(false)
            showStep(2)
        } else {
            dismiss()
        }
    }

    companion object
}
