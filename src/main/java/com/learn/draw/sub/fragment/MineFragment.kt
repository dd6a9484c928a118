/*
 * Shows two pages, works and collected pictures, in a ViewPager tied to a TabLayout, plus an ad
 * card row. createContentView finds the views and has to run before onViewInit, which builds the
 * child fragments, the pager adapter and the custom tab views. Every pager and tab call there is a
 * safe call, so setup is silently skipped if the views are missing. The child fragments are kept
 * in fields so that handleTransmitIntent and showSelectedWork can tell them to refresh when
 * another screen reports a change.
 */
package com.learn.draw.sub.fragment

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.event.EwEventSDK
import com.ixtafen.transmit.TransmitActivity
import com.google.android.material.tabs.TabLayout
import com.my.fast.scan.R

class MineFragment : BaseToolbarFragment(), View.OnClickListener {
    private val viewCache4 = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache4.clear()
    }

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var adCardLayout: ConstraintLayout? = null
    private var fragments: ArrayList<Fragment>? = null
    private var pagerAdapter: FragmentStatePagerAdapter? = null
    private var worksFragment: WorksFragment? = null
    private var collectedFragment: CollectedFragment? = null

    override fun shouldShowToolbar(): Boolean {
        return false
    }

    override fun onViewInit() {
        // With only two pages, a limit of 2 keeps both pages alive while the other is shown.
        viewPager?.offscreenPageLimit = 2
        fragments = ArrayList()
        // Existing instances are reused when the view is rebuilt, so the fields called by
        // handleTransmitIntent keep pointing at the same fragments.
        if (worksFragment == null) {
            worksFragment = WorksFragment()
        }
        tabLayout?.newTab()?.let(tabLayout!!::addTab)
        worksFragment?.let(fragments!!::add)
        if (collectedFragment == null) {
            collectedFragment = CollectedFragment()
        }
        tabLayout?.newTab()?.let(tabLayout!!::addTab)
        collectedFragment?.let(fragments!!::add)

        // Child fragments go through childFragmentManager, so they are managed under this fragment
        // rather than the activity.
        pagerAdapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments!![position]
            }

            override fun getCount(): Int {
                // Fixed at 2. This has to match the size of fragments and the items array below,
                // or getItem would index past the list.
                return 2
            }
        }
        viewPager?.adapter = pagerAdapter
        // After this call the tabs mirror the adapter's pages. Tab 0 is works and tab 1 is
        // collected, the same order the fragments were added.
        tabLayout?.setupWithViewPager(viewPager)

        val items = arrayOf(
                intArrayOf(R.drawable.selector_tab_works, R.string.mine_works),
                intArrayOf(R.drawable.selector_tab_collected, R.string.mine_collect)
        )

        // items[i][0] is the icon selector and items[i][1] the title string for tab i. The row
        // order must follow the fragment order.
        for (i in 0..1) {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.item_tab, null, false)
            view.findViewById<ImageView>(R.id.tab_icon).setImageResource(items[i][0])
            view.findViewById<TextView>(R.id.tab_title).setText(items[i][1])
            val tab = tabLayout?.getTabAt(i)
            tab?.customView = view
        }
        viewPager?.setCurrentItem(0, false)
    }

    override fun createContentView(): View {
        // Throws if the base class returns no inflater.
        val root = getInflater()!!.inflate(R.layout.fragment_mine, null)
        viewPager = root.findViewById<View>(R.id.pager) as ViewPager
        tabLayout = root.findViewById<View>(R.id.tabs) as TabLayout
        adCardLayout = root.findViewById<View>(R.id.adcard) as ConstraintLayout
        adCardLayout?.setOnClickListener(this)
        // The ad row stays at its layout default until the callback reports whether an ad is
        // available.
        IxtafenAdCard.hasAd(context) { visible -> setAdCardVisible(root, visible) }
        return root
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.adcard -> {
                EwEventSDK.getEventPlatform().logEvent(requireContext(), "ad_call", mapOf(Pair("flags", "has_ad"), "ad_id" to "card"))
                IxtafenAdCard.show(context)
            }
        }
    }

    private fun setAdCardVisible(root: View, visible: Boolean) {
        if (visible) {
            root.findViewById<View>(R.id.adcard).visibility = View.VISIBLE
        } else {
            root.findViewById<View>(R.id.adcard).visibility =View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Acts only when the host is a TransmitActivity. Items carry a "wid" work id or a "pid"
     * picture id, depending on the flag.
     */
    fun handleTransmitIntent() {
        (activity as? TransmitActivity)?.let {
            // The first matching flag wins. For example, with 2048 and 1024 both set, only the
            // 2048 branch runs: works refresh and the "pid" picture updates. With 256 and 512 both
            // set, only the insert runs.
            when {
                it.hasSendFlag(256) -> {
                    collectedFragment?.reloadPics()
                    worksFragment?.insertWork(it.getIncomingLong("wid"))
                }
                it.hasSendFlag(512) -> {
                    collectedFragment?.reloadPics()
                    worksFragment?.moveWorkToTop(it.getIncomingLong("wid"))
                }
                it.hasSendFlag(2048) -> {
                    worksFragment?.refreshList()
                    collectedFragment?.updatePic(it.getIncomingLong("pid"))
                }
                it.hasSendFlag(4096) ||
                        it.hasSendFlag(8192) -> {
                    worksFragment?.refreshList()
                    collectedFragment?.reloadPics()
                }
                it.hasSendFlag(2048) ||
                        it.hasSendFlag(4096) -> {
                    collectedFragment?.reloadPics()
                }
                // Reached only when none of the flags above is set.
                it.hasSendFlag(1024) -> {
                    collectedFragment?.updatePic(it.getIncomingLong("pid"))
                }
            }
        }
    }

    /**
     * Refreshes both lists in full.
     */
    fun showSelectedWork(wid: Long) {
        // Reloaded rather than updated in place, so a picture collected on another tab joins the list.
        collectedFragment?.reloadPics()
        worksFragment?.refreshList()
    }

}
