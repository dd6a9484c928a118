/*
 * Wraps a Runnable with a Priority and its creation time so a priority queue can order it. When
 * DebugLog is enabled, it logs how long the run took, in seconds.
 */
package com.ixtafen.img_loader.thread

import com.ixtafen.util.DebugLog

/**
 * 优先级Runnable
 */
class PriorityRunnable(private val priority: Priority, private val runnable: Runnable, private val networkRequest: Boolean=false) : Runnable {
    private val createTime = System.currentTimeMillis()
    fun comparePriority(o: Any): Int {
        return if (o is PriorityRunnable) {
            // The larger value sorts first: with this at 10 and the other at 5, 5 - 10 = -5 puts
            // this ahead. Equal priorities fall back to creation time. When order is true, the
            // older task runs first (created at 100 against 200 gives -100); otherwise the newer
            // one does.
            if (o.priority !== priority) {
                o.priority.value - priority.value
            } else {
                if (priority.order) (createTime - o.createTime).toInt() else o.createTime
                    .minus(createTime).toInt()
            }
        } else -1
    }

    override fun run() {
        val start =
            if (DebugLog.enabled)
                System.currentTimeMillis()
            else
                0L
        runnable.run()
        if (DebugLog.enabled) {
            val useTime: Long = (System.currentTimeMillis()-start)
            // Non-network tasks over 5000 ms are logged as errors, while network tasks always log
            // at info. Seconds come from integer division, so 7300 ms shows 7.
            if (useTime > 5000 && !networkRequest)
                DebugLog.error("PriorityRunnableTag", "$runnable-UseTime", useTime / 1000)
            else if (networkRequest)
                DebugLog.info("PriorityRunnableTag", "$runnable-networkRequestTime", useTime / 1000)
            else
                DebugLog.info("PriorityRunnableTag", "$runnable-UseTime", useTime / 1000)

        }
    }
}
