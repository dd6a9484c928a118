// Stand-in for Algorix's AlxAdSDK (com.alxad.api.AlxAdSDK): the code only checks the class is present.
package com.alxad.api;

public final class AlxAdSDK {
    private AlxAdSDK() {
    }
}
