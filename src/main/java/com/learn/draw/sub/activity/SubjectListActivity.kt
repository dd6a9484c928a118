/*
 * Lists the visible subjects and, on a tap, opens SubjectActivity with the subject id and the
 * tapped item's left, top, width and height. While that screen is up, a broadcast receiver shows
 * or hides the tapped view on request. A quick swipe from the left edge, the back button and the
 * back view all close the list.
 */
package com.learn.draw.sub.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.listener.SubjectClickListener
import com.learn.draw.sub.view.recycler.SubjectListRecyclerView
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd

class SubjectListActivity : TransmitActivity(), View.OnClickListener, SubjectClickListener {
    private var recyclerView: SubjectListRecyclerView? = null
    private var items: ArrayList<Subject>? = null
    private var transitionView: View? = null
    private var receiver: BroadcastReceiver? = null

    private var downTime: Long = 0
    private var downX = 0f
    /**
     * Starting width in pixels of the left-edge zone for the swipe gesture. loadEdgeSize replaces
     * it with the dimen_20dp size.
     */
    private var edgeSize = 60
    private var downY = 0f

    private fun loadEdgeSize() {
        val resources = resources
        edgeSize = resources.getDimensionPixelSize(R.dimen.dimen_20dp)
        resources.getDimensionPixelSize(R.dimen.dimen_80dp)
    }
    
    /**
     * Minimum rightward travel in pixels for a swipe to close the screen.
     */
    private var swipeDistance = 240
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                // Only a press within edgeSize of the left edge records a start point.
                if (ev.x < edgeSize) {
                    downTime = System.currentTimeMillis()
                    downX = ev.x
                    downY = ev.y
                }
            } else if (ev.action == MotionEvent.ACTION_UP) {
                val duration = System.currentTimeMillis() - downTime
                // Worked case: down at x 10, then up 150 ms later at x 300 and 20 px lower, gives
                // offsetX 290. That is above 240 and above offsetY 20, so the screen closes with
                // the quick animations.
                if (duration < 200) {
                    val offsetX = ev.x - downX
                    val offsetY = ev.y - downY
                    if (offsetX > swipeDistance && offsetX > offsetY) {
                        setOutAnimations(R.anim.activity_left_in_quick, R.anim.activity_right_out_quick)
                        super.onBackPressed()
                    }
                }
            }
        }
        // The event is always passed on, even after a swipe has closed the screen.
        return super.dispatchTouchEvent(ev)
    }


    private inner class VisibilityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val visible = intent.getBooleanExtra("visible", false)
            // visible false hides the tapped view. visible true shows it and drops the reference,
            // so later broadcasts no longer touch it.
            transitionView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (visible) transitionView = null
        }

    }

    override fun onSubjectClick(
        sId: Long,
        view: View,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        addSendLongExtra("sId", sId)
        addSendIntExtra("top", top)
        addSendIntExtra("width", width)
        addSendIntExtra("left", left)
        addSendIntExtra("height", height)
        setInAnimations(0, R.anim.activity_fade_exit)
        launchActivity(SubjectActivity::class.java)
        transitionView = view
        // Any earlier receiver is unregistered first, so only one is registered at a time and
        // onDestroy has at most one to remove.
        receiver?.let { unregisterReceiver(it) }
        receiver = VisibilityReceiver()
        val filter = IntentFilter()
        filter.addAction("com.draw_ai.translate_animator_action")
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onBackPressed() {
        setOutAnimations(R.anim.activity_left_in, R.anim.activity_right_out)
        super.onBackPressed()
        StartAppAd.onBackPressed(this)
    }

    override fun onClick(v: View?) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 23) {
            // 设置SDK_INT>=23时,使状态栏内容（文字，图标）成黑色
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_subject_list)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView?.listener = this

        findViewById<View>(R.id.back).setOnClickListener(this)

        val repository = SubjectRepository()
        items = repository.visibleSubjects
        recyclerView?.apply {
            setData(items!!)
        }
        loadEdgeSize()
    }

    override fun onDestroy() {
        super.onDestroy()
        val receiver = this.receiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            this.receiver = null
        }
    }
}
