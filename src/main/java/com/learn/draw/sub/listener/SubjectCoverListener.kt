package com.learn.draw.sub.listener

import android.view.View

interface SubjectCoverListener {
    /**
     * view is nullable, so implementers must handle a click with no view.
     */
    fun onSubjectClick(index: Int, row: Int, view: View?, left: Int, top: Int, width: Int, height: Int)

    fun onRowScrolled(offset: Int, row: Int)
}
