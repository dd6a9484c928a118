package com.ixtafen.sdkx

import android.content.Context
import android.content.res.Resources

/** The context's own resources under another Resources object. */
@Suppress("DEPRECATION")
@ExperimentalXhSdk
class ResourcesX(context: Context) : Resources(
    context.applicationContext?.resources?.assets ?: context.assets,
    context.applicationContext?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics,
    context.applicationContext?.resources?.configuration ?: Resources.getSystem().configuration
)
