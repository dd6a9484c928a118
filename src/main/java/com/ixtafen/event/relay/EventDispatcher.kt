package com.ixtafen.event.relay

import android.content.Context
import com.ixtafen.event.callback.EventListener
import com.ixtafen.event.dispatch.CallDispatcher
import com.ixtafen.event.log.EventLog

/**
 * Relays tracked events and user properties to further receivers, once init has run (after the
 * data SDK came up); before that nothing is relayed.
 */
object EventDispatcher {
    private val receivers = CallDispatcher<EventListener>()
    private var initialized = false

    fun init(context: Context) {
        initialized = true
        EventLog.logInfo("EventDispatcher初始化", context.packageName)
    }

    fun addReceiver(receiver: EventListener) {
        receivers.add(receiver)
    }

    fun dispatchEvent(context: Context, name: String, params: Map<String, Any>?) {
        if (initialized) receivers.notifyListeners { onEvent(name, params) }
    }

    fun dispatchProperty(context: Context, name: String, value: String) {
        if (initialized) receivers.notifyListeners { onPropertyChanged(name, value) }
    }
}
