// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics, served by
// no registry here): each hit sent is kept in memory, with the current screen name under "&cd".
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String mScreenName;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
