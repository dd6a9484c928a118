package com.ixtafen.event.callback

/**
 * Receives each tracked event as its name plus a parameter map.
 */
interface EventTracker {

    /**
     * Track event.
     *
     * @param name The name of event.
     * @param params The params of event.
     */
    fun track(name: String, params: HashMap<String, Any>)

}
