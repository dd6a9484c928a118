/*
 * Reads the Play install referrer and forwards it to Adjust, using a saved flag to skip the lookup
 * once it has succeeded. The first activity creation in the process checks the flag. If the flag
 * is unset, a background thread connects to the install referrer service. On an OK response it
 * reads the referrer URL, sends it to Adjust on another thread, then saves the flag. Any other
 * response, or a RemoteException, only ends the connection.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlin.concurrent.thread

class InstallReferrerTracker : ActivityLifecycleAdapter() {
    /**
     * In-memory guard, set before the preference read, so only the first onActivityCreated in this
     * process tries the check.
     */
    private var referrerChecked = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if(!referrerChecked){
            referrerChecked = true
            if(activity.preferences().getBoolean("checkedInstallReferrer", false)){
                return
            }
            thread{
                val referrerClient = InstallReferrerClient.newBuilder(activity).build()
                referrerClient.startConnection(object: InstallReferrerStateListener {
                    override fun onInstallReferrerServiceDisconnected() {

                    }

                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Connection established.
                                try {
                                    val referrerDetails = referrerClient.installReferrer
                                    val referrerUrl = referrerDetails.installReferrer
                                    // The flag is written only after sendReferrer returns, so a
                                    // RemoteException or a non-OK response leaves it false and the
                                    // next process start tries again.
                                    thread {
                                        Adjust.getDefaultInstance().sendReferrer(referrerUrl, activity)

                                        activity.preferences().edit {
                                            putBoolean("checkedInstallReferrer", true)
                                        }
                                    }
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                    referrerClient.endConnection()
                                    return
                                }
                                // Closing here is fine for the inner thread because the referrer
                                // URL string was already read from the client.
                                referrerClient.endConnection()
                            }
                            else -> referrerClient.endConnection()
                        }
                    }

                })
            }
        }
    }
}
