// Stand-in for AppLovin's AppLovinSdk (com.applovin.sdk.AppLovinSdk): one SDK per process; initializeSdk
// reports on the main thread; the mediation debugger is a dialog with the SDK's state.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final Context context;
    private AppLovinSdkSettings settings;
    private String mediationProvider;
    private boolean initialized;
    /** The last activity getInstance(Context) was called with; the debugger shows over it. */
    private WeakReference<Activity> activity;

    private AppLovinSdk(Context context, AppLovinSdkSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null) instance = new AppLovinSdk(context, settings);
        else instance.settings = settings;
        return instance;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(context, new AppLovinSdkSettings(context));
        if (context instanceof Activity) instance.activity = new WeakReference<>((Activity) context);
        return instance;
    }

    public String getMediationProvider() { return mediationProvider; }
    public void setMediationProvider(String provider) { mediationProvider = provider; }
    public boolean isInitialized() { return initialized; }

    public void initializeSdk(SdkInitializationListener listener) {
        // Initialization never fails or contacts a server; the listener gets an empty
        // configuration on the next main-thread turn.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public void showMediationDebugger() {
        String state = "initialized: " + initialized + "\nmediation provider: " + mediationProvider
                + "\ninit ad units: " + settings.getInitializationAdUnitIds();
        Log.i("AppLovinSdk", "mediation debugger\n" + state);
        // The real debugger opens its own screen; here a dialog appears only over a live Activity
        // last given to getInstance(Context), else there is only the log line.
        Activity shown = activity != null ? activity.get() : null;
        if (shown != null && !shown.isFinishing()) {
            new AlertDialog.Builder(shown).setTitle("Mediation Debugger").setMessage(state).show();
        }
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
