// Stand-in for Amazon Publisher Services' DTBAdRequest (com.amazon.device.ads.DTBAdRequest): a bid request.
// No bidder is reached: without AdRegistration it fails, else it answers with the requested sizes; on
// the main thread.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("NETWORK_ERROR", "AdRegistration is not initialized"));
            } else if (sizes.isEmpty()) {
                callback.onFailure(new AdError("REQUEST_ERROR", "no ad size set"));
            } else {
                callback.onSuccess(new DTBAdResponse(new ArrayList<>(sizes)));
            }
        });
    }
}
