// Stand-in for Umeng's common SDK setup (com.umeng.umsdk:common), which is not served here. Keeps the
// privacy-policy answer it is given.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static Boolean policyGranted;

    public static synchronized void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    /** The last answer given, or null when none was. */
    public static synchronized Boolean getPolicyGrantResult() {
        return policyGranted;
    }
}
