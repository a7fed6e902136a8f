/*
 * Tests of the preferences screen opened from the dashboard's slide menu. They cover the eCoupon
 * checkbox, the slide-menu ordering page, rotation on a sub-screen, and the tutorial replay. Each
 * test opens a sub-screen by tapping its action row and checks what was written to the "globals"
 * preferences. The ordering test also builds a fresh MainActivity to see the stored order applied.
 * drag builds a synthetic touch gesture from the row and view positions, so it relies on the
 * list's rows already being laid out.
 */
package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.PreferencesActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6: the preferences reached from the slide menu. */
public class PreferencesTest extends StartCase {

    /**
     * Taps the Preferences row on a fresh dashboard and builds the activity from the intent that
     * tap started.
     */
    private static PreferencesActivity preferences() {
        MainActivity main = dashboard();
        return Robolectric.buildActivity(PreferencesActivity.class, tap(main, R.id.drawer_preferences)).setup().get();
    }

    /**
     * The row number indexes the list's child views, not adapter positions.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.pref_slidemenu_title)).getText().toString();
    }

    /** Drags a row by one of its views (its handle, or another) onto another row. */
    private static void drag(ListView list, int from, int by, int to) {
        View handle = list.getChildAt(from).findViewById(by);
        // The horizontal centre of the grabbed view, using its left edge within its parent.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The vertical centre of the grabbed view: row top plus the view's top within the row plus
        // half its height; for example 100 + 10 + 20 = 130.
        float y = list.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Aims at the vertical centre of the target row.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 10 ms apart, each a quarter of the way; from y 130 to 330 they land at 180,
        // 230, 280 and 330, and the up event follows at 50 ms.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, toY, 0));
        settle();
    }

    /** The eCoupon checkbox starts checked and each change is saved; Save DB stays hidden while config_db is false. */
    @Test
    public void ecouponCheckboxIsSaved() {
        PreferencesActivity activity = preferences();
        // Hidden because config_db is false in this build.
        assertEquals(View.GONE, activity.findViewById(R.id.action_preferences_savedb).getVisibility());
        tap(activity, R.id.action_preferences_ecoupons);
        CheckBox box = activity.findViewById(R.id.preferences_ecoupon_checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        // The default passed is the opposite of the expected value, so the assert passes only if a
        // value was actually written; the same holds two lines below.
        assertFalse(prefs("globals").getBoolean("ecoupon_clip_shoppinglist", true));
        box.performClick();
        assertTrue(prefs("globals").getBoolean("ecoupon_clip_shoppinglist", false));
    }

    /**
     * Dragging a handle reorders the entries (a drag begun elsewhere on a row does not), the check icon turns one
     * off, fixed rows do not move, and the slide menu follows.
     */
    @Test
    public void slideMenuPageReordersAndTurnsOff() throws Exception {
        PreferencesActivity activity = preferences();
        tap(activity, R.id.action_preferences_slidingmenu);
        ListView list = activity.findViewById(R.id.preferences_slidemenu_dslv);
        // Nine rows; the first is fixed, so its drag handle is invisible.
        assertEquals(9, list.getCount());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.pref_slidemenu_handle).getVisibility());

        // A drag started on the title leaves the order as it was, with Shopping List still in the
        // first movable row.
        drag(list, 1, R.id.pref_slidemenu_title, 3);
        assertEquals("Shopping List", title(list, 1));
        // The same drag by the handle moves Shopping List down to the third movable row, and
        // eCoupons and Recipe Box each move up one.
        drag(list, 1, R.id.pref_slidemenu_handle, 3);
        assertEquals(Arrays.asList("eCoupons", "Recipe Box", "Shopping List"),
                Arrays.asList(title(list, 1), title(list, 2), title(list, 3)));
        // Unchecks Recipe Box.
        list.getChildAt(2).findViewById(R.id.pref_slidemenu_checkbox).performClick();
        // Dragging My Card onto the fixed first row is expected to leave it where it was.
        drag(list, 4, R.id.pref_slidemenu_handle, 0);
        assertEquals("My Card", title(list, 4));

        JSONArray stored = new JSONArray(prefs("globals").getString("slidemenu", ""));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            entries.add(stored.getJSONObject(i).getInt("position") + ":" + stored.getJSONObject(i).getInt("id")
                    + ":" + stored.getJSONObject(i).getBoolean("enabled"));
        }
        // Six movable entries, with positions starting at 0 below the fixed row. Here id 1 is
        // eCoupons, id 2 is the unchecked Recipe Box and id 0 is Shopping List, matching the
        // titles checked above.
        assertEquals(Arrays.asList("0:1:true", "1:2:false", "2:0:true", "3:3:true", "4:4:true", "5:5:true"), entries);
        // A new dashboard shows Dashboard, then the enabled entries in stored order with Recipe
        // Box left out, then Preferences and Feedback.
        assertEquals(Arrays.asList(R.id.drawer_dash, R.id.drawer_ecoupons, R.id.drawer_shoppinglist, R.id.drawer_mycard,
                R.id.drawer_account, R.id.drawer_mystore, R.id.drawer_preferences, R.id.drawer_feedback),
                SlideMenuTest.rows(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Rotated on a sub-screen, the preferences keep it, once, and back still returns to the menu. */
    @Test
    public void aRotationKeepsTheSubScreen() {
        // The controller is kept so the activity can be recreated.
        ActivityController<PreferencesActivity> controller =
                Robolectric.buildActivity(PreferencesActivity.class, tap(dashboard(), R.id.drawer_preferences)).setup();
        tap(controller.get(), R.id.action_preferences_slidingmenu);
        PreferencesActivity activity = controller.recreate().get();
        settle();
        // Exactly one child means the restored sub-screen was not also added again on recreation.
        assertEquals(1, activity.<ViewGroup>findViewById(R.id.es_fragment_activity_container).getChildCount());
        assertEquals(9, activity.<ListView>findViewById(R.id.preferences_slidemenu_dslv).getCount());
        activity.onBackPressed();
        settle();
        // Back returns to the menu of sub-screens, and the container still holds a single child.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_preferences_slidingmenu).getVisibility());
        assertEquals(1, activity.<ViewGroup>findViewById(R.id.es_fragment_activity_container).getChildCount());
    }

    /** The tutorial button clears the flag and closes the preferences, so the dashboard shows the tutorial again. */
    @Test
    public void tutorialButtonReplaysTheTutorial() {
        PreferencesActivity activity = preferences();
        // The flag must start true so that clearing it can be observed.
        assertTrue(prefs("globals").getBoolean("tutorialViewed", false));
        tap(activity, R.id.action_preferences_tutorial);
        tap(activity, R.id.preferences_tutorial_button);
        assertTrue(activity.isFinishing());
        assertFalse(prefs("globals").getBoolean("tutorialViewed", true));
        // A dashboard built now shows the tutorial showcase again.
        assertTrue(DashboardTest.showcaseShown(dashboard()));
    }
}
