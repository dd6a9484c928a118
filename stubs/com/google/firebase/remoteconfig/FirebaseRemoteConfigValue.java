// Stand-in for Firebase Remote Config's value type (com.google.firebase:firebase-config), not served here.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    boolean asBoolean();

    double asDouble();

    long asLong();

    String asString();

    /** One of FirebaseRemoteConfig.VALUE_SOURCE_STATIC, _DEFAULT, _REMOTE. */
    int getSource();
}
