package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's entry point, which no registry serves: its trackers only
 * log their hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
