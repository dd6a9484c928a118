/*
 * Builds the side menu: the fragment inflates the menu layout, registers itself as click listener
 * for each row and as change listener for the line-tip checkbox, then dispatches clicks by view id
 * in onClick. The checkbox state is kept in preferences under "tip_line". It is read once in
 * onCreateView and written back through onCheckedChanged, so a tap on the row and a tap on the box
 * both end in the same write. The reset and rate actions cast the host activity to MainActivity,
 * so the fragment has to be hosted there.
 */
package com.learn.draw.sub.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import com.ixtafen.feedback.internal.FeedbackHelper
import app.prefs.PrefUtil
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.event.EwEventSDK
import com.learn.draw.sub.AppConfig
import com.ixtafen.util.MarketUtil
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.PolicyActivity
import com.learn.draw.sub.activity.SubscribeInfoActivity
import com.learn.draw.sub.activity.TermActivity
import com.learn.draw.sub.activity.TutorialActivity
import com.learn.draw.sub.dialog.ResetColorDialog
import com.my.fast.scan.R

class LeftMenuFragment : androidx.fragment.app.Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private val viewCache = mutableMapOf<Int, View>()

    fun clearViewCache() {
        viewCache.clear()
    }

    fun setAdVisible(visible: Boolean) {
    }

    /**
     * Looks the ad row up again inside the given root. GONE takes it out of layout, so the rows
     * below close the gap.
     */
    private fun setAdCardVisible(view: View, visible: Boolean) {
        if (visible) {
            view.findViewById<View>(R.id.menu_adcard).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.menu_adcard).visibility =View.GONE
        }
    }

    /**
     * Set in onCreateView and used by onClick to flip the box. While it is still null, a line-tip
     * click does nothing.
     */
    private var lineTipCheckBox: CheckBox? = null

    /**
     * Runs on every change of the box, whether from a direct tap or from the toggle in onClick,
     * and stores the new state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        PrefUtil.putBoolean(requireContext(), "tip_line", isChecked)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Flipping the box here fires onCheckedChanged, which persists the value.
            R.id.menu_line_tip -> lineTipCheckBox?.let { it.isChecked = !it.isChecked }
            R.id.menu_reset -> {
                // MainActivity receives the dialog's result, and the cast throws if the host is
                // another activity. The drawer closes right after show while the dialog stays up.
                ResetColorDialog(requireContext()).setListener(activity as MainActivity).show()
                (activity as MainActivity).closeDrawer()
            }
            R.id.menu_rate -> {
                MarketUtil.openMarket(requireContext(), AppConfig.getMarketTarget())
                (activity as MainActivity).closeDrawer()
            }
            // Unlike reset and rate, the screens opened below leave the drawer open. Each
            // overridePendingTransition follows its startActivity so the bottom slide-in applies
            // to that launch.
            R.id.menu_sub -> {
                activity?.startActivity(Intent(context, SubscribeInfoActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            R.id.menu_feedback -> {
                // The installed version name is read from the package manager and sent with the
                // feedback request. Context must be a FragmentActivity for the casts to succeed.
                FeedbackHelper.showFeedback(
                    (context as androidx.fragment.app.FragmentActivity),
                    (context as androidx.fragment.app.FragmentActivity)
                        .packageManager
                        .getPackageInfo((context as androidx.fragment.app.FragmentActivity).packageName, 0)
                        .versionName,
                    "wndagy0da2jopoaw"
                )
            }
            R.id.menu_term -> {
                activity?.startActivity(Intent(context, TermActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            R.id.menu_policy -> {
                activity?.startActivity(Intent(context, PolicyActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            R.id.menu_tutorial -> {
                activity?.startActivity(Intent(context, TutorialActivity::class.java))
                activity?.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg)
            }
            R.id.menu_adcard -> {
                // An ad tap is logged as an "ad_call" event before the card is shown.
                EwEventSDK.getEventPlatform().logEvent(requireContext(), "ad_call", mapOf(Pair("flags", "has_ad"), "ad_id" to "card"))
                IxtafenAdCard.show(context)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_left_menu, null)
        root.findViewById<View>(R.id.menu_line_tip).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_rate).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_reset).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_sub).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_feedback).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_term).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_policy).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_tutorial).setOnClickListener(this)
        root.findViewById<View>(R.id.menu_adcard).setOnClickListener(this)
        // The ad row keeps its layout default until this callback reports whether an ad is
        // available.
        IxtafenAdCard.hasAd(context) { visible -> setAdCardVisible(root, visible) }

        // The checked state is set before the listener is attached, so restoring the stored
        // "tip_line" value writes nothing to preferences.
        lineTipCheckBox = root.findViewById<View>(R.id.menu_switch) as CheckBox
        // Defaults to checked when nothing has been stored yet.
        lineTipCheckBox?.isChecked = PrefUtil.getBoolean(requireContext(), "tip_line", true)
        lineTipCheckBox?.setOnCheckedChangeListener(this)

        // The subscription entry is only offered for English and Chinese
        if(!"en".equals(AppSettings.languageCode, true) && !"zh".equals(AppSettings.languageCode, true)){
            root.findViewById<View>(R.id.menu_sub).visibility = View.GONE
        }


        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
