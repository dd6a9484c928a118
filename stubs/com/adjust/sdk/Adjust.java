// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android), which is not served here. Records the
// events and ad revenue it is given, in memory, for the app and tests to query; nothing is sent anywhere.
package com.adjust.sdk;

import java.util.List;

public class Adjust {
    private static AdjustInstance defaultInstance;

    public static synchronized AdjustInstance getDefaultInstance() {
        if (defaultInstance == null) defaultInstance = new AdjustInstance();
        return defaultInstance;
    }

    public static void trackEvent(AdjustEvent event) {
        getDefaultInstance().trackEvent(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        getDefaultInstance().trackAdRevenue(adRevenue);
    }

    public static List<AdjustEvent> getTrackedEvents() {
        return getDefaultInstance().getTrackedEvents();
    }
}
