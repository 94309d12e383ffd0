package com.torlarex.sleepfansoundswhitenoise;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: holds the one analytics Tracker that its screens report to.
 */
public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * Gets the default Tracker, made on the first call.
	 */
	synchronized public Tracker getDefaultTracker() {
		// The lock keeps two first calls at once from making two Trackers.
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
