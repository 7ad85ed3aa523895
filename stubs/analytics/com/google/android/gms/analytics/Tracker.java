/*
 * Stand-in for the analytics service's tracker (see GoogleAnalytics): a hit is written to the log
 * under the tag "Tracker" with its tracking id, and goes nowhere else.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", mTrackingId + " " + new TreeMap<>(hit));
    }
}
