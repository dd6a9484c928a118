// Stand-in for Verve/PubNative's HyBid (net.pubnative.lite.sdk.HyBid): keeps the skip offsets (seconds)
// the app sets for its interstitials.
package net.pubnative.lite.sdk;

public final class HyBid {
    private static int videoInterstitialSkipOffset;
    private static int htmlInterstitialSkipOffset;

    private HyBid() {
    }

    public static void setVideoInterstitialSkipOffset(int seconds) {
        videoInterstitialSkipOffset = seconds;
    }

    public static void setHtmlInterstitialSkipOffset(int seconds) {
        htmlInterstitialSkipOffset = seconds;
    }
}
