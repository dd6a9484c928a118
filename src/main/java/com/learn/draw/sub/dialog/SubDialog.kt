/*
 * Shows the subscription screen, sized to the full display, with weekly, monthly and yearly
 * options plus policy and terms links. On construction it asks the billing manager to query "subs"
 * products. It then fills the price labels from SubscriptionPlans, using fixed fallback strings
 * where a plan or price is null. Plan taps report actions 14, 15 or 16. Every tap, including the
 * links, closes the dialog.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixtafen.billing.BillingManager
import com.learn.draw.sub.activity.PolicyActivity
import com.learn.draw.sub.activity.TermActivity
import com.learn.draw.sub.export.SubscriptionPlans
import com.my.fast.scan.R

class SubDialog(context: Context) : BaseDialogWithShowListener(context), View.OnClickListener {
    
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_sub, null)
        root.findViewById<View>(R.id.cancel).setOnClickListener(this)
        root.findViewById<View>(R.id.sub_week).setOnClickListener(this)
        root.findViewById<View>(R.id.sub_month).setOnClickListener(this)
        root.findViewById<View>(R.id.sub_year).setOnClickListener(this)
        root.findViewById<View>(R.id.policy).setOnClickListener(this)
        root.findViewById<View>(R.id.terms).setOnClickListener(this)
        // The layout params use the screen's pixel width and height, so the content fills the
        // display.
        addContentView(root, ViewGroup.LayoutParams(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels))
        // Runs only when getInstance returns an instance. The prices below are read right after
        // this call.
        BillingManager.getInstance()?.apply {
            queryProductDetails("subs")
        }
        val week = SubscriptionPlans.weeklyPlan
        // A null plan, price info or price falls back to the fixed string. The monthly and yearly
        // labels do the same with their own strings.
        val priceWeek = week?.priceInfo?.price?.toString() ?: "US\$5.99"
        val month = SubscriptionPlans.monthlyPlan
        val priceMonth = month?.priceInfo?.price?.toString() ?: "US\$8.99"
        val year = SubscriptionPlans.yearlyPlan
        val priceYear = year?.priceInfo?.price?.toString() ?: "US\$59.99"
        // When true, the weekly price goes into the title and the subtitle is removed. When false,
        // the title stays as laid out and the subtitle shows the price through
        // sub_trial_over_price.
        when (BillingManager.isGiftedEnabled()) {
            true->{
                root.findViewById<TextView>(R.id.weekly_title).setText(context.getString(R.string.sub_week_price,priceWeek))
                root.findViewById<TextView>(R.id.weekly_sub_title).visibility = View.GONE
            }
            false->{
                root.findViewById<TextView>(R.id.weekly_sub_title).text =
                    context.getString(R.string.sub_trial_over_price,priceWeek)
            }
        }

        root.findViewById<TextView>(R.id.monthly_title).text = priceMonth
        root.findViewById<TextView>(R.id.yearly_title).text = priceYear
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.policy -> {//隐私政策
                // Opens the policy screen; the dismiss below also runs, so the dialog does not
                // stay behind it.
                context.startActivity(Intent(context, PolicyActivity::class.java))
            }
            R.id.terms -> {//服务条款
                context.startActivity(Intent(context, TermActivity::class.java))
            }
            R.id.sub_week -> {//按周订阅
                listener?.onDialogAction(14)
            }
            R.id.sub_month -> {//按月订阅
                listener?.onDialogAction(15)
            }
            R.id.sub_year -> {//按年订阅
                listener?.onDialogAction(16)
            }
        }
        // Every tap closes the dialog, including cancel and the two link taps.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the window animation before super.onCreate, as the window is prepared there.
        window?.setWindowAnimations(R.style.dialogWindowAnim)
        super.onCreate(savedInstanceState)
    }
}
