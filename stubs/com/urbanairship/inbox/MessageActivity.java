// Stand-in for the Urban Airship sample's com.urbanairship.inbox.MessageActivity (served by no
// registry here): shows the id of the message named by its "message:<id>" data.
package com.urbanairship.inbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setId(android.R.id.message);
        text.setText(getIntent().getData().getSchemeSpecificPart());
        setContentView(text);
    }
}
