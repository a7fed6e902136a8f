package com.bririra.coupons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririra.AppTestCase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What the eCoupons and My Rewards tests share: the start at the dashboard, the screens it opens, the server. */
abstract class CouponsCase extends AppTestCase {

    /** The seeded user's id and cards on the stand-in server (primary first). */
    static final long USER_ID = 42;
    static final long CARD = 1234567;
    static final long SPARE_CARD = 2345678;

    /** Taps the tile or menu row, checks what it started and starts it. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The text of the view with the given id in each row of the container. */
    static List<String> column(View container, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            View view = ((ViewGroup) container).getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The row of the container whose view with the given id shows the text. */
    static View row(View container, int id, String text) {
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            View row = ((ViewGroup) container).getChildAt(i);
            if (row.findViewById(id) != null && text.equals(text(row, id))) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static List<String> tabs(ActionBar bar) {
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(String.valueOf(bar.getTabAt(i).getText()));
        }
        return tabs;
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

}
