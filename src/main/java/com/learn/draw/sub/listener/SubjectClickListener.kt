package com.learn.draw.sub.listener

import android.view.View

interface SubjectClickListener {
    /**
     * Delivers the tapped subject's id, its cover view, and the cover's left, top, width and height
     * per call.
     */
    fun onSubjectClick(subjectId: Long, touchView: View, left: Int, top: Int, width: Int, height: Int)
}
