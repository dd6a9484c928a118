/*
 * Singleton holding two fixed-size pools whose PriorityBlockingQueues use PriorityComparator, so
 * waiting tasks run by Priority rather than by arrival. Companion helpers wrap plain Runnables
 * into PriorityRunnable. Network tasks are marked so their timing is logged differently, and the
 * defaults are RUN_NOW for normal work and HTTP_TASK for network work.
 */
package com.ixtafen.img_loader.thread

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 统一使用管理线程池
 */
class ThreadPools {

    private val ioExecutor: ThreadPoolExecutor
    private val networkExecutor: ThreadPoolExecutor

    init {
        val count = Runtime.getRuntime().availableProcessors()
        val ioQueue = PriorityBlockingQueue<Runnable>(128, PriorityComparator())
        val networkQueue = PriorityBlockingQueue<Runnable>(128, PriorityComparator())
        // Core equals max and the queue grows past its initial 128, so extra tasks wait instead of
        // adding threads. With 4 processors there are 8 network and 5 IO threads.
        networkExecutor = ThreadPoolExecutor(count * 2, count * 2, 10L, TimeUnit.SECONDS, networkQueue)
        ioExecutor = ThreadPoolExecutor(count + 1, count + 1, 1L, TimeUnit.SECONDS, ioQueue)
    }

    fun execute(runnable: PriorityRunnable) {
        // After shutdown, tasks are dropped without any error instead of being rejected.
        if (!ioExecutor.isShutdown) {
            ioExecutor.execute(runnable)
        }
    }

    fun executeNetwork(runnable: PriorityRunnable) {
        if (!networkExecutor.isShutdown) {
            networkExecutor.execute(runnable)
        }
    }

    companion object {
        private val INSTANCE = ThreadPools()

        @JvmStatic
        fun getInstance(): ThreadPools {
            return INSTANCE
        }
        /**
         * 线程类型NORMAL
         */
        fun runNormal(runnable: Runnable, value: Priority = Priority.RUN_NOW) {
            getInstance().execute(PriorityRunnable(value, runnable))
        }

        /**
         * 请求网络io
         */
        fun runNetwork(runnable: Runnable, value: Priority) {
            getInstance().executeNetwork(PriorityRunnable(value, runnable, true))
        }

        fun execute(runnable: Runnable) = runNormal(runnable)

        fun executeNetwork(runnable: Runnable) = runNetwork(runnable, Priority.HTTP_TASK)
    }




}
