// Stand-in for com.urbanairship.richpush.RichPushInbox (Urban Airship Android SDK, served by no
// registry here): the list of rich push messages, empty as no push service delivers any.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.List;

public class RichPushInbox {

    public interface Listener {
        void onUpdateInbox();
    }

    private final List<Listener> mListeners = new ArrayList<Listener>();
    private final List<RichPushMessage> mMessages = new ArrayList<RichPushMessage>();

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public List<RichPushMessage> getMessages() {
        return new ArrayList<RichPushMessage>(mMessages);
    }
}
