// Stand-in for the Urban Airship sample's com.urbanairship.inbox.InboxActivity (served by no
// registry here): the inbox's messages as a plain list, empty as no push service delivers any.
package com.urbanairship.inbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

public class InboxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
    }
}
