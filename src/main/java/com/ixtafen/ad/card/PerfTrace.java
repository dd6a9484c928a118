/*
 * Records a start time per section name and thread in begin; end removes it and logs the elapsed
 * milliseconds.
 */
package com.ixtafen.ad.card;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named sections of the card code and logs how long each took.
 */
public final class PerfTrace {
    private static final Map<String, Long> starts = new HashMap<>();

    private PerfTrace() {
    }

    public static synchronized void begin(String name) {
        // Keying by thread id lets one name be timed on several threads at once, e.g. "load@12";
        // an end without a begin logs nothing.
        starts.put(name + "@" + Thread.currentThread().getId(), System.nanoTime());
    }

    public static synchronized void end(String name) {
        Long start = starts.remove(name + "@" + Thread.currentThread().getId());
        if (start != null) {
            Log.d("PerfTrace", name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
