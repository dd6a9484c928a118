package com.learn.draw.sub.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.my.fast.scan.R

/**
 * Shown by MainActivity (code 23) once ResetColorDialog has restored the default palettes: says
 * so and closes on its button.
 */
class SettingsDialog(context: Context) : BaseDialog(context) {

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_settings, null)
        root.findViewById<View>(R.id.settings_done).setOnClickListener { dismiss() }
        addContentView(root, ViewGroup.LayoutParams(context.resources.displayMetrics.widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
