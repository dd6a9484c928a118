/*
 * Process-wide mutable settings shared across the app. The three remote-config values are read
 * from EwConfigSDK once, when the object is first touched, and later changes there are not picked
 * up unless the fields are reassigned.
 */
package com.learn.draw.sub

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.util.AppUtils

object AppSettings {
    var dayStartTime: Long = 0
    var rateDialogStage: Int = 0
    var subjectNamesVersion = 0
    var trainAiOrder: IntArray = intArrayOf()
    var languageCode = "en"
    var countryCode = "US"
    /**
     * True only when the remote "adctrl" integer equals this build's version code, e.g. adctrl 57
     * with version code 57; the default of 0 gives false for any nonzero version code.
     */
    var adsEnabled = EwConfigSDK.getIntParam("adctrl", 0) == AppUtils.getVersionCode()
    var interstitialInterval = EwConfigSDK.getIntParam("interstitial_ad", 30)
    var trainAiTimeLimits: HashMap<Int, Int> = hashMapOf()
    var skipNextPopup = false
    var uploadEnabled = EwConfigSDK.getBooleanParam("upload_perfectdraw_data", true)
    var allTime = 0
    var saveCount = 0
    var rateStars = 0
    var allDay = 0
    var stringMap: HashMap<String, String>? = null
    var stringArrayById: HashMap<Int, Array<String>>? = null
    var trainAiNamesVersion: Int = 0
    /**
     * Base address of the app's storage, database and function endpoints: a server on this machine,
     * set through the system property app.server.url.
     */
    var serverUrl: String = System.getProperty("app.server.url") ?: "http://127.0.0.1:8080"

    val instance: AppSettings
        get() = this
    val isAdsEnabled: Boolean
        get() = adsEnabled
    val isUploadEnabled: Boolean
        get() = uploadEnabled

    /**
     * The JvmName keeps these explicit setters and getters from clashing with the JVM accessors
     * Kotlin generates for the same properties.
     */
    @JvmName("putSkipNextPopup")
    fun setSkipNextPopup(value: Boolean) {
        skipNextPopup = value
    }

    @JvmName("putStringArrayById")
    fun setStringArrayById(map: HashMap<Int, Array<String>>) {
        stringArrayById = map
    }

    @JvmName("readStringArrayById")
    fun getStringArrayById(): HashMap<Int, Array<String>>? = stringArrayById

    @JvmName("putStringMap")
    fun setStringMap(map: HashMap<String, String>) {
        stringMap = map
    }
}
