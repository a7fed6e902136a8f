// Stand-in for com.urbanairship.UAirship (Urban Airship Android SDK, served by no registry here):
// takeOff builds the shared instance and calls back at once; no push service runs.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;

    private final PushManager mPushManager;
    private final RichPushManager mRichPushManager = new RichPushManager();

    private UAirship(Application application) {
        mPushManager = new PushManager(application);
    }

    public static void takeOff(Application application, OnReadyCallback callback) {
        sShared = new UAirship(application);
        callback.onAirshipReady(sShared);
    }

    public static UAirship shared() {
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public RichPushManager getRichPushManager() {
        return mRichPushManager;
    }
}
