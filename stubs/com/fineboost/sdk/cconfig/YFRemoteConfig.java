// Stand-in for the Yifan/Fineboost remote config SDK (com.fineboost.sdk:cconfig), which is not served here. Keeps the values it
// is given in memory (no server: nothing is fetched); getConfigValue answers null for an unknown key.
package com.fineboost.sdk.cconfig;

import com.fineboost.sdk.cconfig.listener.ConfigStatusChangedListener;

import java.util.HashMap;
import java.util.Map;

public class YFRemoteConfig {
    private static YFRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private RemoteConfigSettings settings;
    private ConfigStatusChangedListener listener;

    public static synchronized YFRemoteConfig getInstance() {
        if (instance == null) instance = new YFRemoteConfig();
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

    public void setOnNewConfigfecthed(ConfigStatusChangedListener listener) {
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
