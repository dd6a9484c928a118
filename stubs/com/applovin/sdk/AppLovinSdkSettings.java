// Stand-in for AppLovin's AppLovinSdkSettings (com.applovin.sdk): the settings the app sets before init.
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {
    /**
     * Both flags are only stored; unlike the real SDK, nothing here installs an exception handler
     * or a creative debugger.
     */
    private boolean exceptionHandlerEnabled = true;
    private boolean creativeDebuggerEnabled = true;
    private final List<String> initializationAdUnitIds = new ArrayList<>();

    public AppLovinSdkSettings(Context context) {
    }

    public boolean isExceptionHandlerEnabled() { return exceptionHandlerEnabled; }
    public void setExceptionHandlerEnabled(boolean enabled) { exceptionHandlerEnabled = enabled; }
    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }
    public void setCreativeDebuggerEnabled(boolean enabled) { creativeDebuggerEnabled = enabled; }

    public void setInitializationAdUnitIds(List<String> ids) {
        initializationAdUnitIds.clear();
        initializationAdUnitIds.addAll(ids);
    }

    List<String> getInitializationAdUnitIds() { return initializationAdUnitIds; }
}
