/*
 * Base for a configuration backend: subclasses supply values by key, a boolean per key and a hook
 * to apply a value, while init stores the Application used for A/B test reporting. Priority starts
 * at 3 and subclasses change it.
 */
package com.ixtafen.config.source

import android.app.Application
import androidx.annotation.CallSuper
import com.ixtafen.config.callback.CallbackList
import com.ixtafen.config.listener.ReadyListener
import com.ixtafen.config.remote.ConfigValue
import com.ixtafen.config.remote.FallbackConfigValue
import com.ixtafen.config.util.SdkSettings
import com.ixtafen.event.EwEventSDK

internal abstract class ConfigSource {
    private var application: Application? = null
    var priority = 3

    abstract val name: String
    abstract val cacheKey: String

    abstract fun getItem(key: String): FallbackConfigValue?
    abstract fun getBooleanValue(key: String): Boolean?

    abstract fun applyValue(key: String, value: ConfigValue, force: Boolean)

    @CallSuper
    open fun init(application: Application, listener: CallbackList<ReadyListener>) {
        this.application = application
    }

    /**
     * Does nothing before init; reports only when A/B testing is enabled and the value differs
     * from the current event property, then also sets "abtest" if asked and "abtest_multi" for a
     * non-empty list.
     */
    protected fun reportAbTest(propertyName: String, propertyValue: String, appendAbTest: Boolean, multiAbTest: String?) {
        val app = application ?: return
        if (SdkSettings.isAbTestEnabled() && propertyValue != EwEventSDK.getProperty(propertyName)) {
            // 上报abTest
            EwEventSDK.setProperty(app, propertyName, propertyValue)
            if (appendAbTest) {
                EwEventSDK.getEventPlatform().setUserProperty(app, "abtest", propertyValue)
            }
            if (!multiAbTest.isNullOrEmpty()) {
                EwEventSDK.getEventPlatform().setUserProperty(app, "abtest_multi", multiAbTest)
            }
        }
    }
}
