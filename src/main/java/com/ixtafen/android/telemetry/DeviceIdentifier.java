/*
 * Keeps one id per install: the first getInstance call reads it from the ixtafen_telemetry
 * preferences or makes and saves a random UUID, and later calls return the cached instance.
 */
package com.ixtafen.android.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per install and kept in preferences.
 */
public final class DeviceIdentifier {
    private static DeviceIdentifier instance;

    public final String id;

    private DeviceIdentifier(String id) {
        this.id = id;
    }

    public static synchronized DeviceIdentifier getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("ixtafen_telemetry", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // apply writes in the background, so the id is returned before the write has
                // finished.
                prefs.edit().putString("device_id", id).apply();
            }
            instance = new DeviceIdentifier(id);
        }
        return instance;
    }
}
