package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash reporting service, which no registry serves: a reported exception is
 * logged on the device instead of being sent.
 */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
