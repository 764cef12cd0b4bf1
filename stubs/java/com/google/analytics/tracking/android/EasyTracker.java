// Stand-in for the analytics SDK (no analytics service here): hands out a tracker once a context is set.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static Tracker tracker;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        tracker = new Tracker();
    }

    public static Tracker getTracker() {
        if (tracker == null) {
            throw new IllegalStateException("You must call EasyTracker.getInstance().setContext(context)");
        }
        return tracker;
    }
}
