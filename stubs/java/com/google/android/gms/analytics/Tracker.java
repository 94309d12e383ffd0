// Stand-in for Google Analytics' Tracker, which no registry here serves: the analytics service is
// not rebuilt, so a hit is only logged with its screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        // Only logs the hit, unlike Google Analytics, which sends it.
        Log.i("Tracker", "hit " + hit + " screen " + screenName);
    }
}
