// Stand-in for AppLovin MAX's MaxError (com.applovin.mediation.MaxError): why a load or show failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
