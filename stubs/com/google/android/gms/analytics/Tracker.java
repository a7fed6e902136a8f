// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics, served by
// no registry here): takes the screen name and the hits and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
