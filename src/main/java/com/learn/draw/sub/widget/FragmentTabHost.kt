package com.learn.draw.sub.widget

/**
 * The bottom tab host of MainActivity: AndroidX's fragment tab host, which adds each tab's fragment
 * under its tab tag.
 */
typealias FragmentTabHost = androidx.fragment.app.FragmentTabHost
