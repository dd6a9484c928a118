/*
 * Plain RecyclerView holder wrapping a view with no extra state.
 */
package com.ixtafen.debugger.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view)
