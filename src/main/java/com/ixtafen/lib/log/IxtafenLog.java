/*
 * Static switches gate the log calls, with debug as the master switch. Messages print only while
 * debug is on and, for the category methods, only while their own switch is on too.
 */
package com.ixtafen.lib.log;

import android.util.Log;

/**
 * Logcat output of the SDK layers. Nothing is printed unless debug is on; each category then
 * follows its own switch (all on by default, as in SdkLocalConfig.LogCatConfig).
 */
public class IxtafenLog {

    private static final String TAG = "IxtafenSdk";

    /**
     * Volatile, so a switch flipped on one thread is seen by logging on other threads.
     */
    private static volatile boolean debug = false;
    private static volatile boolean adLog = true;
    private static volatile boolean billingLog = true;
    private static volatile boolean sdkLog = true;
    private static volatile boolean eventLog = true;
    private static volatile boolean configLog = true;
    private static volatile boolean libLog = true;

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setAdLog(boolean value) {
        adLog = value;
    }

    public static void setBillingLog(boolean value) {
        billingLog = value;
    }

    public static void setSdkLog(boolean value) {
        sdkLog = value;
    }

    public static void setEventLog(boolean value) {
        eventLog = value;
    }

    public static void setConfigLog(boolean value) {
        configLog = value;
    }

    public static void setLibLog(boolean value) {
        libLog = value;
    }

    /**
     * The plain i and e methods check only debug and ignore the category switches.
     */
    public static void i(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable throwable) {
        if (debug) Log.e(TAG, msg, throwable);
    }

    /**
     * SDK messages go out under the shared tag; the lib methods below use the caller's tag instead
     * and follow libLog.
     */
    public static void logSdkInfo(String msg) {
        if (debug && sdkLog) Log.i(TAG, msg);
    }

    public static void logLibInfo(String tag, String msg) {
        if (debug && libLog) Log.i(tag, msg);
    }

    public static void logLibError(String tag, String msg) {
        if (debug && libLog) Log.e(tag, msg);
    }

    /**
     * Same as the two-argument form, with the throwable's stack trace appended.
     */
    public static void logLibError(String tag, String msg, Throwable throwable) {
        if (debug && libLog) Log.e(tag, msg, throwable);
    }
}
