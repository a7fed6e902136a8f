// Stand-in for the Urban Airship sample's com.urbanairship.widget.RichPushWidgetProvider (served by
// no registry here): the app declares no inbox widget, so there is none to refresh.
package com.urbanairship.widget;

import android.content.Context;

public class RichPushWidgetProvider {

    public static void refreshAppWidgets(Context context) {
    }
}
