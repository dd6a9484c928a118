// Stand-in for Umeng remote config (com.umeng.umsdk:abtest), which is not served here. Keeps the values it
// is given in memory (no server: nothing is fetched); getConfigValue answers null for an unknown key.
package com.umeng.cconfig;

import com.umeng.cconfig.listener.OnConfigStatusChangedListener;

import java.util.HashMap;
import java.util.Map;

public class UMRemoteConfig {
    private static UMRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private RemoteConfigSettings settings;
    private OnConfigStatusChangedListener listener;

    public static synchronized UMRemoteConfig getInstance() {
        if (instance == null) instance = new UMRemoteConfig();
        return instance;
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public synchronized String getConfigValue(String key) {
        return values.get(key);
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setOnNewConfigfecthed(OnConfigStatusChangedListener listener) {
        this.listener = listener;
    }

    /** Puts values as a finished update would, then tells the listener (status 1 = updated). */
    public void setConfigValues(Map<String, String> newValues) {
        synchronized (this) {
            values.putAll(newValues);
        }
        if (listener != null) listener.onUpdateStatus(1);
    }
}
