/*
 * Delivery is synchronous on the posting thread, in the order the listeners were added. The
 * copy-on-write list lets a listener be added during a post without disturbing that post's loop.
 */
package com.lormeren.appengine.eventdispatcher

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each posted event to the listeners the app added.
 */
class EventDispatcher {

    fun interface Listener {
        fun onEvent(type: String, sender: Any, params: Map<String, Any>)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun postEvent(type: String, sender: Any, params: Map<String, Any>) {
        listeners.forEach { it.onEvent(type, sender, params) }
    }
}
