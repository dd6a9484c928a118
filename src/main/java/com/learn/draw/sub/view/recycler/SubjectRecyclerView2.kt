/*
 * Declares a RecyclerView with a picture listener, a subjects list and two decoration sizes that
 * start at 0 and can be changed only inside this class.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.helper.entity.Subject

class SubjectRecyclerView2 : RecyclerView, View.OnClickListener {

    var mPicListener: PicListListener? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var subjects: ArrayList<Subject>
    var centerItemDecoration = 0
        private set
    var startEndItemDecoration = 0
        private set

    constructor(context: Context) : super(context)


    override fun onClick(v: View?) {}
}
