/*
 * Keeps a set of listeners of any type, each stored once, and applies a given action to every one.
 */
package com.ixtafen.event.dispatch

open class CallDispatcher<CALL>() {
    private val callbacks = HashSet<CALL>()

    fun add(callback: CALL) {
        callbacks.add(callback)
    }

    fun notifyListeners(call: CALL.() -> Unit) {
        if (!callbacks.isEmpty()) {
            // Iterating a snapshot lets listeners add others during notification; the contains
            // check skips any no longer in the live set.
            val copy = HashSet<CALL>()
            copy.addAll(callbacks)
            for (callback in copy) {
                if (!callbacks.contains(callback)) {
                    continue
                }
                call(callback)
            }
        }
    }
}
