/*
 * A generic immutable key and value pair with data-class equality and copying.
 */
package com.ixtafen.config.model

data class Entry<K, V>(val key: K, val value: V)
