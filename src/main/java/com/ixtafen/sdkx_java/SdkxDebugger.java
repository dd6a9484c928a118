package com.ixtafen.sdkx_java;

import android.app.Activity;

import com.ixtafen.sdkx.SdkxKt;

/**
 * Java entry to the SDKX ad debugger.
 */
public final class SdkxDebugger {
    private SdkxDebugger() {
    }

    public static void show(Activity activity) {
        SdkxKt.getAds().showDebugger(activity);
    }
}
