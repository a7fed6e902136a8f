// Stand-in for com.urbanairship.richpush.RichPushInbox (Urban Airship Android SDK, served by no
// registry here): the inbox of rich push messages, which stays empty as no push service delivers any.
package com.urbanairship.richpush;

public class RichPushInbox {

    public interface Listener {
        void onUpdateInbox();
    }

    /** The inbox never changes, so a listener is never called. */
    public void addListener(Listener listener) {
    }
}
