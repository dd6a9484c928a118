// Stand-in for StartApp's StartAppSDK (com.startapp.sdk.adsbase.StartAppSDK): the code only checks the
// class is present.
package com.startapp.sdk.adsbase;

public final class StartAppSDK {
    private StartAppSDK() {
    }
}
