// Stand-in for SafeDK's DexBridge (com.safedk.android.internal.DexBridge): the hook its instrumentation
// puts at the start of Application.onCreate. Records the application it was given.
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public final class DexBridge {
    private static Application application;

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Application app) {
        application = app;
        Log.d("SafeDK", "appClassOnCreateBefore " + app.getClass().getName());
    }
}
