package com.ixtafen.pool.cache

import android.database.Observable

/**
 * Observers registered here are typed Any, whatever K and V are.
 */
class ObservableCache<K, V> : Observable<Any>() {
    /**
     * Observers that are (K, V) -> Unit functions are called with the key and the new value.
     */
    @Suppress("UNCHECKED_CAST")
    fun onValueChanged(key: K, value: V) {
        synchronized(mObservers) { ArrayList(mObservers) }.forEach { (it as? (K, V) -> Unit)?.invoke(key, value) }
    }
}
