package com.ixtafen.pool.cache

import android.database.Observable

/**
 * Observers registered here are typed Any, whatever K and V are.
 */
class ObservablePool<K, V> : Observable<Any>()
