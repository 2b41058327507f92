/*
 * Keeps one analytics tracker for the whole app, created lazily on first request; synchronized so
 * two concurrent first calls cannot create two trackers.
 */
package uk.co.calreno.letyano;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;
	
	synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }
}
