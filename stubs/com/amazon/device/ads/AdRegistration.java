// Stand-in for Amazon Publisher Services' AdRegistration (com.amazon.device.ads.AdRegistration): keeps
// the app id and settings the app registers.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private static boolean testing;
    private static boolean logging;
    private static DTBAdNetworkInfo networkInfo;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) instance = new AdRegistration(appKey);
        return instance;
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * These setters only store values that nothing in this stub reads, while the real SDK applies
     * them to its bid requests and logging.
     */
    public static void enableTesting(boolean enabled) { testing = enabled; }
    public static void enableLogging(boolean enabled) { logging = enabled; }
    public static void setAdNetworkInfo(DTBAdNetworkInfo info) { networkInfo = info; }
    public static void setMRAIDSupportedVersions(String[] versions) { mraidVersions = versions; }
    public static void setMRAIDPolicy(MRAIDPolicy policy) { mraidPolicy = policy; }
}
