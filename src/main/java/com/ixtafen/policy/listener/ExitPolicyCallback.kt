package com.ixtafen.policy.listener

/**
 * Result of the privacy consent flow started by EwPolicySDK.builder().
 */
interface ExitPolicyCallback {
    fun onRejected()
    fun onAccepted()
}
