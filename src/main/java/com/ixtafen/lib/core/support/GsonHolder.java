/*
 * Supplies the Gson used to read and write the stored config JSON. Because get is overridden, the
 * ThreadLocal never keeps a per-thread value.
 */
package com.ixtafen.lib.core.support;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

public class GsonHolder {

    private static final GsonThreadLocal threadLocal = new GsonThreadLocal();

    public static Gson getGson() {
        return threadLocal.get();
    }

    private static class GsonThreadLocal extends ThreadLocal<Gson> {

        // Hands out a fresh instance on every call
        @Nullable
        @Override
        public Gson get() {
            return new Gson();
        }
    }
}
