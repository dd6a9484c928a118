/*
 * Delivers a single result of type T, which may be null.
 */
package com.ixtafen.billing

interface ResultCallback<T> {

    fun onResult(result: T?)

}
