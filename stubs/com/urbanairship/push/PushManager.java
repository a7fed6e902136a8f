// Stand-in for com.urbanairship.push.PushManager (Urban Airship Android SDK, served by no registry
// here): keeps the device's tag set in the app's preferences, so it lasts from one start to the
// next; no push is received.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.RichPushNotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private static final String PREFS = "com.urbanairship.push";
    private static final String KEY_TAGS = "tags";

    private final SharedPreferences mPrefs;

    public PushManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setNotificationFactory(RichPushNotificationFactory factory) {
    }

    public void setUserNotificationsEnabled(boolean enabled) {
    }

    /** A copy: changing it changes no stored tag. */
    public Set<String> getTags() {
        return new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    public void setTags(Set<String> tags) {
        mPrefs.edit().putStringSet(KEY_TAGS, new HashSet<String>(tags)).commit();
    }
}
