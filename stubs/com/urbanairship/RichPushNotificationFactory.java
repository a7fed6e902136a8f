// Stand-in for the Urban Airship sample's com.urbanairship.RichPushNotificationFactory (served by
// no registry here): it only holds the notification colour and small icon, as no push arrives.
package com.urbanairship;

import android.content.Context;

public class RichPushNotificationFactory {

    private final Context mContext;
    private int mColor;
    private int mSmallIconId;

    public RichPushNotificationFactory(Context context) {
        mContext = context;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setSmallIconId(int smallIconId) {
        mSmallIconId = smallIconId;
    }
}
