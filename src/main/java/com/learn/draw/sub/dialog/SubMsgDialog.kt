/*
 * Shows one result message after a subscription attempt, in a trial, error or success form chosen
 * with setState. The caller builds it, picks the form and shows it. The single sure button closes
 * it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixtafen.billing.BillingManager
import com.learn.draw.sub.export.SubscriptionPlans
import com.my.fast.scan.R

class SubMsgDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    /**
     * The images and sub-description start as laid out; setState only ever makes them visible.
     */
    private var successImage: ImageView
    private var tryImage:ImageView
    private var titleText:TextView
    private var descriptionText:TextView
    private var subDescText:TextView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_sub_msg, null)
        root.findViewById<View>(R.id.sure).setOnClickListener(this)
        successImage = root.findViewById(R.id.img_success)
        tryImage = root.findViewById(R.id.img_try)
        titleText = root.findViewById(R.id.title)
        descriptionText = root.findViewById(R.id.description)
        subDescText = root.findViewById(R.id.sub_desc)
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setState(state:Int): SubMsgDialog {
        // Values other than 1, 2 and 3 change nothing. Because views are only shown and never
        // hidden, calling setState twice can leave both images visible.
        when (state) {
            1 -> {
                // The weekly item is looked up through the billing manager. When the manager or
                // the item is null, the sub-description stays as laid out.
                val item = BillingManager.getInstance()?.findItem(SubscriptionPlans.weeklyPlan.sku)
                item?.let {
                    subDescText.visibility = View.VISIBLE
                    subDescText.text = context.getString(R.string.sub_msg_trial_sub_desc, it.priceInfo?.price)
                }
                tryImage.visibility = View.VISIBLE
                titleText.setText(R.string.sub_msg_trial_title)
                descriptionText.setText(R.string.sub_msg_trial_desc)
            }
            2 -> {
                // The error form changes only the title; setDescription supplies its text.
                titleText.setText(R.string.sub_msg_error_title)
            }
            3 -> {
                successImage.visibility = View.VISIBLE
                titleText.setText(R.string.sub_msg_success_title)
                descriptionText.setText(R.string.sub_msg_success_desc)
            }
        }
        return this
    }

    /**
     * The argument is a string resource ID. Applying state 2 first makes the title the error title
     * before the description is set.
     */
    fun setDescription(description:Int): SubMsgDialog {
        setState(2)
        descriptionText.setText(description)
        return this
    }

    override fun onClick(v: View?) {
        dismiss()
    }

}
