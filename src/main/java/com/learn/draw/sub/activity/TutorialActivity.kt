/*
 * Shows a four-page tutorial in a ViewPager filled by TutorialPagerAdapter, with a radio indicator
 * and a next button. The activity registers itself in onCreate as both the pager's page listener
 * and the button's click listener. Clicks step the pager forward and wrap from the last page back
 * to the first. Each page change then runs through onPageSelected, which updates the indicator,
 * the adapter's animations and the button label. Pausing the screen asks the ad SDK to show an ad
 * and reports the pause to analytics.
 */
package com.learn.draw.sub.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.learn.draw.sub.adapter.TutorialPagerAdapter
import com.learn.draw.sub.widget.RadiosView
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent

class TutorialActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {
    private var pager: ViewPager? = null
    private var radios: RadiosView? = null
    private var adapter: TutorialPagerAdapter? = null
    private var nextButton: TextView? = null

    override fun onBackPressed() {
        super.onBackPressed()
        StartAppAd.onBackPressed(this);
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    override fun onClick(v: View?) {
        // Falls back to page 0 when the pager is not set, so a click then targets page 1.
        val item: Int = pager?.currentItem ?: 0
        // Pages 0 to 2 advance by one, and page 3, the last of the four the indicator counts,
        // wraps to 0.
        if (item < 3) {
            pager?.setCurrentItem(item + 1)
        } else {
            pager?.setCurrentItem(0)
        }
    }

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag exists only from API 23, so older versions keep the default
        // icon colour.
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR //状态栏图标设置成黑色
        }
        setContentView(R.layout.activity_tutorial)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)

        toolbar.setTitle(R.string.tutorial_title)


        nextButton = findViewById(R.id.next);
        nextButton?.setOnClickListener(this)

        setSupportActionBar(toolbar)
        // supportActionBar is non-null here only because setSupportActionBar ran just above;
        // reordering those lines would throw.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_back)
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        pager = findViewById(R.id.view_pager);
        radios = findViewById(R.id.radios);
        // A limit of 3 lets all four pages stay created while the adapter drives their animations.
        pager?.offscreenPageLimit = 3
        pager?.overScrollMode = View.OVER_SCROLL_NEVER
        pager?.addOnPageChangeListener(this);

        val inflater: LayoutInflater = layoutInflater
        adapter = TutorialPagerAdapter(inflater)
        pager?.adapter = adapter
        pager?.currentItem = 0


    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // The count 4 must match the wrap point in onClick and the label switch below.
        radios?.setIndexAndCount(position, 4);
        adapter?.updateAnimations(position)
        nextButton?.setText(
            if (position < 3) R.string.tutorial_next else R.string.tutorial_review
        )
    }

    override fun onPause() {
        super.onPause()
        // An ad show is requested on every pause, including when leaving through the back button.
        StartAppAd.showAd(this);
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
