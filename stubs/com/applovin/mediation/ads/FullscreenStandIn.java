// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): the common life of a full-screen ad.
// loadAd() fills at once; showAd() covers the activity with an empty full-screen window for the ad's
// length, then closes it (a full view). Closing that window earlier (back key, dismiss) is an early
// close. Every callback arrives on the main thread. While the system property "applovin.standin.nofill"
// is "true", loadAd() reports a failed load (no fill) instead.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

abstract class FullscreenStandIn {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final String adUnitId;
    Context context;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    final Map<String, Object> localExtras = new HashMap<>();
    private boolean ready;
    private boolean loading;
    private boolean showing;
    private final long lengthMillis;

    FullscreenStandIn(String adUnitId, Context context, long lengthMillis) {
        this.adUnitId = adUnitId;
        this.context = context;
        this.lengthMillis = lengthMillis;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        if (loading || ready || showing) return;
        loading = true;
        MAIN.post(() -> {
            loading = false;
            if (Boolean.getBoolean("applovin.standin.nofill")) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new StandInAd(adUnitId, 204, "no fill"));
                return;
            }
            ready = true;
            if (listener != null) listener.onAdLoaded(new StandInAd(adUnitId));
        });
    }

    public void showAd() {
        StandInAd ad = new StandInAd(adUnitId);
        if (!ready || showing) {
            MAIN.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(ad, new StandInAd(adUnitId, -1, "ad not ready"));
            });
            return;
        }
        ready = false;
        showing = true;
        Dialog window = null;
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            window = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            window.setContentView(new View(context));
        }
        final Dialog shown = window;
        final boolean[] ended = {false};
        Runnable fullView = () -> {
            if (ended[0]) return;
            ended[0] = true;
            onFullView(ad);
            if (shown != null) shown.dismiss();
            finish(ad);
        };
        if (shown != null) {
            shown.setOnDismissListener(d -> {
                if (ended[0]) return;
                ended[0] = true;
                MAIN.removeCallbacks(fullView);
                finish(ad);
            });
            shown.show();
        }
        MAIN.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onStarted(ad);
        });
        MAIN.postDelayed(fullView, lengthMillis);
    }

    private void finish(StandInAd ad) {
        MAIN.post(() -> {
            showing = false;
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** Called when the ad starts playing. */
    void onStarted(StandInAd ad) {
    }

    /** Called when the ad has played to its end, before it hides. */
    void onFullView(StandInAd ad) {
    }
}
