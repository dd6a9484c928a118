package com.ixtafen.policy.callback

import android.view.View

/** Called when the user leaves real-name authentication. */
interface ExitCallback {
    fun onExit()
}

/** Called when real-name authentication succeeds. */
interface RealNameCallback {
    fun onAuthenticated()
}

interface HealthTipsCallback {
    fun onConfirm()
}

interface NetworkErrorCallback {
    fun onIKnow()
    fun onGotoSettings()
}

/** Returns true when the dialog should close after the click. */
interface ClickHandler {
    fun onClick(v: View?): Boolean
}

/** Called when the user finally refuses the privacy policy. */
interface ExitPolicyCallback {
    fun onExit()
}
