// Stand-in for the Yifan/Fineboost data SDK (com.fineboost.sdk:dataacqu), which is not served here.
// Records the events and user properties it is given, in memory; nothing is sent anywhere.
package com.fineboost.sdk.dataacqu;

import android.content.Context;

import com.fineboost.sdk.dataacqu.listener.AcquInitCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFDataAgent {
    private static boolean initialized;
    private static final List<Event> events = new ArrayList<>();
    private static final Map<String, Object> userProperties = new HashMap<>();

    public static void init(Context context, AcquInitCallBack callBack) {
        synchronized (YFDataAgent.class) {
            initialized = true;
        }
        if (callBack != null) callBack.onInitSuccess();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void trackEvents(String event, Map<String, ?> params) {
        events.add(new Event(event, params == null ? new HashMap<>() : new HashMap<>(params)));
    }

    public static synchronized void trackUserSet(Map<String, ?> properties) {
        userProperties.putAll(properties);
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized Map<String, Object> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }
}
