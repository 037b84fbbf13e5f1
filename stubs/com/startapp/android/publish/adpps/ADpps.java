package com.startapp.android.publish.adpps;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK's entry point, which no registry serves. It shows no ad: build only
 * notes the screen, and exit leaves the screen as the SDK's exit does.
 */
public class ADpps {
    private static final String TAG = "ADpps";

    public static void build(Activity activity) {
        Log.d(TAG, "no ad for " + activity.getClass().getSimpleName());
    }

    public static void exit(Activity activity) {
        activity.finish();
    }
}
