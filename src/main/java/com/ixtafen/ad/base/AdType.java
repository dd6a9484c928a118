package com.ixtafen.ad.base;

/**
 * Ad formats of the AdSdk stack; value is the "ad_type" string of the ad events.
 * A Java enum, so Kotlin callers can read both value and getValue().
 */
public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    SPLASH("splash"),
    VIDEO("video"),
    NATIVE("native");

    private final String value;

    AdType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
