/*
 * Stand-in for the analytics service, which can't be had here: the application of the manifest,
 * whose sendAnalytics only logs the screen path with SimpleConstants.ANALYTICS_PROPERTY_ID.
 */
package com.obvevo.netherlandsdatingsite;

import android.app.Application;
import android.util.Log;

public class AnalyticsApplication extends Application {

    /**
     * Activities and fragments call this with a screen path such as "/login" or "/conversation/"
     * plus a username; its only effect is one debug log line under the tag analytics.
     */
    public void sendAnalytics(String path) {
        Log.d("analytics", SimpleConstants.ANALYTICS_PROPERTY_ID + " " + path);
    }
}
