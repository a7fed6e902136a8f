package com.bririra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.bririra.AppTestCase;
import com.bririra.data.EnumCruncher;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.RetailerGroupModel.RetailerFeatures;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.EnumSet;

/** What this area's tests share: the start at the dashboard, taps, and what a tap opened. */
abstract class StartCase extends AppTestCase {

    /** Taps the view and returns the intent of the activity it started (null if none). */
    static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name that the tap started. */
    static String opened(Activity activity, int id) {
        Intent intent = tap(activity, id);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The title (or, without one, the message) of the dialog on screen; null when none shows. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        CharSequence title = shadowOf(d).getTitle();
        return String.valueOf(title != null && title.length() > 0 ? title : shadowOf(d).getMessage());
    }

    /** Makes the primary store a new retailer group 99 that has only this feature (the server's groups have all). */
    static void pickGroupWith(RetailerFeatures feature) {
        RetailerGroupModel group = new RetailerGroupModel(99);
        group.setRetailerFeatures(EnumCruncher.encode(EnumSet.of(feature)));
        ORM.RetailerGroup.save(group);
        ORM.UserRetailerGroup.deleteAll(null);
        prefs("globals").edit().putLong(ORM.RetailerGroup.TABLE_NAME, 99).putLong(ORM.RetailLocation.TABLE_NAME, 101).commit();
    }

    /** Presses a button of the dialog on screen. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }
}
