// Stand-in for com.urbanairship.richpush.RichPushMessage (Urban Airship Android SDK, served by no
// registry here): one inbox message, of which the inbox screen shows the title.
package com.urbanairship.richpush;

public class RichPushMessage {

    private final String mTitle;

    public RichPushMessage(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
