package com.ixtafen.event.callback

/**
 * Told of every tracked event (params null when the event had none) and every user property set.
 */
interface EventListener {
    fun onEvent(name: String, params: Map<String, Any>?)
    fun onPropertyChanged(name: String, value: String)
}
