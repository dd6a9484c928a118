// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served here.
// Keeps in-app defaults and fetched values in memory, and the activated values also in the app's own
// preferences, from which the next start reads them back, as the service does; nothing is sent anywhere.
// fetch() reads the values a local JSON object file holds, when the system property
// "firebase.remoteconfig.file" names one.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    private FirebaseRemoteConfig() {
        SharedPreferences stored = storage();
        if (stored != null) {
            for (Map.Entry<String, ?> e : stored.getAll().entrySet()) active.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** The app's preferences file that keeps the activated values; null before the app exists. */
    private static SharedPreferences storage() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSharedPreferences("firebase_remote_config_active", Context.MODE_PRIVATE);
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) return new Value(active.get(key), VALUE_SOURCE_REMOTE);
        if (defaults.containsKey(key)) return new Value(defaults.get(key), VALUE_SOURCE_DEFAULT);
        return new Value("", VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are only stored, so no minimum fetch interval throttles fetch() as it would
        // in the Firebase client.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        String path = System.getProperty("firebase.remoteconfig.file");
        // Fetching is synchronous and returns a finished task; with no such file it succeeds and
        // leaves the fetched values as they were.
        if (path != null && new File(path).isFile()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                fetched.clear();
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    fetched.put(key, json.optString(key));
                }
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values the active ones; true when they changed. */
    public synchronized Task<Boolean> activate() {
        // Activation copies the fetched map even when nothing was fetched, which clears the active
        // and stored values, and reports whether the contents differ; Firebase instead returns
        // false for values already activated.
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        SharedPreferences stored = storage();
        if (stored != null) {
            SharedPreferences.Editor editor = stored.edit().clear();
            for (Map.Entry<String, String> e : active.entrySet()) editor.putString(e.getKey(), e.getValue());
            editor.commit();
        }
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch();
        return fetch.isSuccessful() ? activate() : Tasks.forException(fetch.getException());
    }

    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public boolean asBoolean() {
            if (source == VALUE_SOURCE_STATIC) return false;
            String v = value.trim().toLowerCase();
            // Only true, false, 1 and 0 are accepted; Firebase also takes forms such as yes, no,
            // on and off.
            if (v.equals("true") || v.equals("1")) return true;
            if (v.equals("false") || v.equals("0")) return false;
            throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
        }

        @Override
        public double asDouble() {
            if (source == VALUE_SOURCE_STATIC) return 0.0;
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a double.", e);
            }
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) return 0L;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
            }
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
