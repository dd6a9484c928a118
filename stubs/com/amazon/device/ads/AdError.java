// Stand-in for Amazon Publisher Services' AdError (com.amazon.device.ads.AdError): why a bid failed.
package com.amazon.device.ads;

public class AdError {
    private final String code;
    private final String message;

    AdError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }
    public String getMessage() { return message; }
}
