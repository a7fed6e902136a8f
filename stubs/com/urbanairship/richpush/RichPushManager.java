// Stand-in for com.urbanairship.richpush.RichPushManager (Urban Airship Android SDK, served by no
// registry here): holds the inbox.
package com.urbanairship.richpush;

public class RichPushManager {

    private final RichPushInbox mInbox = new RichPushInbox();

    public RichPushInbox getRichPushInbox() {
        return mInbox;
    }
}
