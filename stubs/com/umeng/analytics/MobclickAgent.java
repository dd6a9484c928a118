// Stand-in for Umeng analytics (com.umeng.umsdk:common), which is not served here. Records the events
// and the resumed/paused pages it is given, in memory; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final List<Event> events = new ArrayList<>();
    private static final List<String> resumed = new ArrayList<>();

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(new Event(eventId, new HashMap<>()));
    }

    public static synchronized void onEventObject(Context context, String eventId, Map<String, Object> map) {
        events.add(new Event(eventId, map == null ? new HashMap<>() : new HashMap<>(map)));
    }

    public static synchronized void onResume(Context context) {
        resumed.add(context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        resumed.remove(context.getClass().getName());
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Pages resumed and not paused yet. */
    public static synchronized List<String> getResumedPages() {
        return new ArrayList<>(resumed);
    }

    public static final class Event {
        public final String id;
        public final Map<String, Object> params;

        Event(String id, Map<String, Object> params) {
            this.id = id;
            this.params = params;
        }
    }
}
