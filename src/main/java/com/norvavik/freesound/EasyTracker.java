/*
 * Sends analytics hits through the Tracker held by MainApplication: each send call reports a
 * screen view and then an event with the given category, action and label.
 */
package com.norvavik.freesound;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EasyTracker {
	
	/**
	 * The activity's Application must be a MainApplication, or this cast throws.
	 */
	public static Tracker getTracker(Activity activity) {
		return ((MainApplication)activity.getApplication()).getTracker();
	}

	public static void send(Activity activity, String category, String action, String label) {
		try {
			Tracker t = getTracker(activity);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
			// send event
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		} catch (Exception e) {
		}
	}
}
