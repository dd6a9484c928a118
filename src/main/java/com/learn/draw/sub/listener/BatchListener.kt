package com.learn.draw.sub.listener

import com.learn.draw.sub.export.SvgPathDrawer

interface BatchListener {
    /**
     * A guide step was shown: the path groups (null without a picture) and the step's index.
     */
    fun onBatch(paths: List<SvgPathDrawer.PathGroup>?, stepIndex: Int)

    fun onComplete()
}
