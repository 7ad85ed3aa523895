/*
 * Stand-in for the analytics service's client library, which no registry here serves: it makes
 * Trackers that write each hit to the device log instead of sending it. Only what the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
