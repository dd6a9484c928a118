package com.learn.draw.sub.listener

import com.learn.draw.sub.export.SvgPathDrawer

interface BatchListener {
    /**
     * Each batch pairs a list of path groups with one shared color.
     */
    fun onBatch(paths: List<SvgPathDrawer.PathGroup>, color: Int)

    fun onComplete()
}
