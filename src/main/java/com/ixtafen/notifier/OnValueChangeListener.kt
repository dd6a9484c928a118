/*
 * Receives an observable preference's new value along with that preference.
 */
package com.ixtafen.notifier

import app.prefs.observe.ObservablePref

interface OnValueChangeListener<T> {
    fun onValueChanged(value: T, pref: ObservablePref<T>)
}
