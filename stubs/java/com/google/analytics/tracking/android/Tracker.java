// Stand-in for the analytics SDK (no analytics service here): logs each tracked view.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    public void trackView(String view) {
        Log.i("Tracker", "view: " + view);
    }
}
