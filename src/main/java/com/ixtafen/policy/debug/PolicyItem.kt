package com.ixtafen.policy.debug

import android.content.Context
import android.view.View
import com.ixtafen.debugger.item.SimpleItem

/**
 * A debugger row whose label and value are filled by [bindView] each time it is shown; a tap runs
 * [onClick] with the row's context.
 */
internal class PolicyItem(
    private val bindView: (View) -> Unit,
    onClick: ((Context) -> Unit)? = null
) : SimpleItem("", onClickAction = onClick?.let { click -> fun Context.() { click(this) } }) {

    override fun bind(view: View) {
        super.bind(view)
        bindView(view)
    }
}
