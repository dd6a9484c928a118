// Stand-in for the Adjust SDK's instance (com.adjust.sdk:adjust-android), not served here. Keeps what it
// is given in memory.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdjustInstance {
    private final List<AdjustEvent> events = new ArrayList<>();
    private final List<AdjustAdRevenue> adRevenues = new ArrayList<>();
    private String referrer;

    public synchronized void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    /**
     * Ignores the context and only stores the referrer; the real SDK passes it on to be sent.
     */
    public synchronized void sendReferrer(String referrer, Context context) {
        this.referrer = referrer;
    }

    public synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return new ArrayList<>(adRevenues);
    }

    public synchronized String getReferrer() {
        return referrer;
    }
}
