// Stand-in for com.urbanairship.richpush.RichPushMessage (Urban Airship Android SDK, served by no
// registry here): one inbox message, its id and title.
package com.urbanairship.richpush;

public class RichPushMessage {

    private final String mMessageId;
    private final String mTitle;

    public RichPushMessage(String messageId, String title) {
        mMessageId = messageId;
        mTitle = title;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
    }
}
