/*
 * Keeps a duplicate-free set of callbacks and runs a block on each one.
 */
package com.ixtafen.config.callback

open class CallbackList<CALL: Any> {
    private val callbacks = hashSetOf<CALL>()

    open fun add(callback: CALL) {
        callbacks.add(callback)
    }

    fun invokeAll(call: CALL.() -> Unit) {
        if (callbacks.isEmpty()) return
        // Iterates a snapshot so a callback may add or remove others; ones removed mid-loop are
        // skipped.
        HashSet<CALL>().also { temp ->
            temp.addAll(callbacks)
            temp.forEach {
                if (callbacks.contains(it)) {
                    it.call()
                }
            }
        }
    }

    open fun remove(callback: CALL) {
        callbacks.remove(callback)
    }
}
