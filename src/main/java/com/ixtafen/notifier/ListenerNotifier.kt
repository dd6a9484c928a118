package com.ixtafen.notifier

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps listeners in the order they were added and calls each of them on notifyListeners.
 */
open class ListenerNotifier<L> {
    private val listeners = CopyOnWriteArrayList<L>()

    fun addListener(listener: L) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: L) {
        listeners.remove(listener)
    }

    /**
     * The listener added last, or null when none is registered.
     */
    fun getListener(): L? = listeners.lastOrNull()

    fun notifyListeners(block: L.() -> Unit) {
        listeners.forEach { it.block() }
    }
}

typealias Notifier<L> = ListenerNotifier<L>
