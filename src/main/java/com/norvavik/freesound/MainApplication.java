package com.norvavik.freesound;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the analytics tracker that EasyTracker sends through.
 */
public class MainApplication extends Application {
    public final static String TRACKING_ID = "YOUR_TRACKING_ID"; // analytics property of the app

    private Tracker mTracker;

    /**
     * The tracker is made on first use and kept for the life of the application.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null)
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        return mTracker;
    }
}
