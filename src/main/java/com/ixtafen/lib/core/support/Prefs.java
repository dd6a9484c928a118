/*
 * Reads check an in-memory map first, then fall back to the preferences file and remember what it
 * returned. Writes update the map at once and queue the file commit. Because reads prefer the map,
 * a value just put is visible to the next get before it reaches disk.
 */
package com.ixtafen.lib.core.support;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Static wrapper over the "ixtafen-sdk" preferences file. init must run before any get or put.
 */
public class Prefs {
    private static SharedPreferences pref;

    /**
     * Keyed by name only, so reading a cached key as a different type fails the cast.
     */
    private static final Map<String, Object> cache = new HashMap<>();

    private static final Executor writer = Executors.newSingleThreadExecutor();

    @Nullable
    private static Object getCached(String key) {
        return cache.get(key);
    }

    public static int getInt(String key, int definition) {
        Object value = getCached(key);
        // A miss caches whatever the file returns, including the caller's default. So getInt("k",
        // 5) followed by getInt("k", 9) returns 5 while the file lacks k.
        if (value == null) {
            value = pref.getInt(key, definition);
            putCached(key, value);
        }
        return (int) value;
    }

    public static long getLong(String key, long definition) {
        Object value = getCached(key);
        if (value == null) {
            value = pref.getLong(key, definition);
            putCached(key, value);
        }
        return (long) value;
    }

    @Nullable
    public static String getString(String key, @Nullable String definition) {
        Object value = getCached(key);
        if (value == null) {
            // A null result from the file is not cached, so a null-default lookup of a missing key
            // reads the file each time.
            value = pref.getString(key, definition);
            putCached(key, value);
        }
        return (String) value;
    }

    public static boolean getBoolean(String key, boolean definition) {
        Object value = getCached(key);
        if (value == null) {
            value = pref.getBoolean(key, definition);
            putCached(key, value);
        }
        return (boolean) value;
    }

    public static void init(Context context) {
        pref = context.getSharedPreferences("ixtafen-sdk", Context.MODE_PRIVATE);
    }

    private static void runAsync(Runnable runnable) {
        writer.execute(runnable);
    }

    // A null value evicts the key
    private static void putCached(String key, @Nullable Object value) {
        if (value != null) {
            cache.put(key, value);
        } else {
            cache.remove(key);
        }
    }

    public static void putInt(String key, int value) {
        // Each put commits through its own editor on a single background thread, in call order,
        // and the caller does not wait for the write.
        putCached(key, value);
        runAsync(() -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            editor.commit();
        });
    }

    public static void putLong(String key, long value) {
        putCached(key, value);
        runAsync(() -> {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(key, value);
            editor.commit();
        });
    }

    public static void putString(String key, @Nullable String value) {
        putCached(key, value);
        runAsync(() -> {
            SharedPreferences.Editor editor = pref.edit();
            // For SharedPreferences, a null value removes the key, which matches putCached
            // evicting it from the map.
            editor.putString(key, value);
            editor.commit();
        });
    }

}
