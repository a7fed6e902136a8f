// Stand-in for the Urban Airship sample's com.urbanairship.inbox.InboxActivity (served by no
// registry here): a plain list of the titles of the inbox's messages.
package com.urbanairship.inbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

public class InboxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (RichPushMessage message : UAirship.shared().getRichPushManager().getRichPushInbox().getMessages()) {
            adapter.add(message.getTitle());
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        setContentView(list);
    }
}
