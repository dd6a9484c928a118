/*
 * Supplies the four pages of a tutorial pager. Each page is built from one layout, with a title,
 * description, still image and Lottie animation picked by page position. Each created page's
 * animation view is kept in lottieViews, so that updateAnimations, given the visible page, can
 * play that page and cancel the rest. destroyItem also cancels a page's animation before removing
 * it. Page 0 starts playing as soon as it is built, so the first page animates before any page
 * change is reported.
 */
package com.learn.draw.sub.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.airbnb.lottie.LottieAnimationView
import com.my.fast.scan.R

class TutorialPagerAdapter(private val inflater: LayoutInflater) : PagerAdapter() {

    /**
     * This array is indexed by page position, and an entry stays null until that page has been
     * instantiated once.
     */
    private val lottieViews = arrayOfNulls<LottieAnimationView>(TAB_COUNT)

    /**
     * Only the selected page is played, and only when it is not animating. Other pages are cancelled when they are
     * animating. Pages never instantiated are null and skipped.
     */
    fun updateAnimations(selected: Int) {
        for (i in 0 until count) {
            if (i == selected) {
                if (lottieViews[i]?.isAnimating() == false) lottieViews[i]?.playAnimation()
            } else {
                if (lottieViews[i]?.isAnimating() == true) lottieViews[i]?.cancelAnimation()
            }

        }
    }

    /**
     * instantiateItem returns the page's root view as its key, so an identity comparison is enough
     * here.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getCount(): Int = TAB_COUNT

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        // The page layout holds the Lottie view, so it is cancelled before the page leaves the
        // container.
        val lav = view.findViewById<LottieAnimationView>(R.id.lottie_view)
        lav.cancelAnimation()

        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contentView = inflater.inflate(R.layout.item_tutorial, container, false)
        // Both description views are treated as children of a LinearLayout, since their params are
        // cast to LinearLayout.LayoutParams. Each one gets a 28dp side margin.
        val params = contentView.findViewById<View>(R.id.item_desc2).layoutParams
        val params2 = contentView.findViewById<View>(R.id.item_desc).layoutParams
        if (params != null && params2 != null) {
            val margin = contentView.resources.getDimensionPixelSize(R.dimen.dimen_28dp)
            (params as LinearLayout.LayoutParams).setMargins(margin, 0, margin, 0)
            (params2 as LinearLayout.LayoutParams).setMargins(margin, 0, margin, 0)
        }

        // The arrays and the when below are all indexed by position, so page n uses element n of
        // each one. Positions run from 0 until TAB_COUNT.
        val animArray = arrayOf(
            "lottie/adjust.json",
            "lottie/ruler.json",
            "lottie/area_ctrl.json",
            "lottie/wand.json")

        val resId = intArrayOf(
            R.string.tutorial_adjust_canvas,
            R.string.tutorial_ruler,
            R.string.tutorial_area_ctrl,
            R.string.tutorial_sticker)[position]
        contentView.findViewById<TextView>(R.id.item_title).setText(resId)

        val descResId = intArrayOf(
            R.string.tutorial_adjust_canvas_desc1,
                R.string.tutorial_ruler_desc,
                R.string.tutorial_area_ctrl_desc,
                R.string.tutorial_sticker_desc)[position]
        contentView.findViewById<TextView>(R.id.item_desc).setText(descResId)

        val imageView = contentView.findViewById<ImageView>(R.id.item_img)
        when (position) {
            0 -> imageView.setImageResource(R.drawable.tutorial_adjust)
            1 -> imageView.setImageResource(R.drawable.tutorial_ruler)
            2 -> imageView.setImageResource(R.drawable.tutorial_area_ctrl)
            3 -> imageView.setImageResource(R.drawable.tutorial_wand)
        }
        // Only page 0 shows the second description.
        if (position == 0) contentView.findViewById<View>(R.id.item_desc2).visibility = View.VISIBLE
        val lottieView: LottieAnimationView = contentView.findViewById(R.id.lottie_view)
        lottieView.setAnimation(animArray[position])
        // This replaces any earlier view stored for this position, since the pager may rebuild a
        // page it destroyed.
        lottieViews[position] = lottieView
        if (position == 0) lottieView.playAnimation()
        // The pager expects instantiateItem to add the page to the container itself.
        container.addView(contentView)
        return contentView
    }

    companion object {
        private const val TAB_COUNT = 4
    }
}
