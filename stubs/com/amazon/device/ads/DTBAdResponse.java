// Stand-in for Amazon Publisher Services' DTBAdResponse (com.amazon.device.ads.DTBAdResponse): a bid answer.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }
}
