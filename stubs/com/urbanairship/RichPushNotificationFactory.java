// Stand-in for the Urban Airship sample's com.urbanairship.RichPushNotificationFactory (served by
// no registry here): it builds nothing, as no push arrives.
package com.urbanairship;

import android.content.Context;

public class RichPushNotificationFactory {

    public RichPushNotificationFactory(Context context) {
    }

    public void setColor(int color) {
    }

    public void setSmallIconId(int smallIconId) {
    }
}
