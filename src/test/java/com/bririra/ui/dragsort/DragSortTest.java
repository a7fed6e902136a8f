package com.bririra.ui.dragsort;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.PreferencesActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DragSortTest extends AppTestCase {

    private static String order() throws Exception {
        JSONArray menu = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("globals", 0).getString("slidemenu", ""));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < menu.length(); i++) {
            ids.append(menu.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }

    /** Drags from a view of row `from` (in list coordinates) down to the middle of row `to`. */
    private static void drag(DragSortListView list, View start, int to) {
        int x = 0;
        int y = 0;
        for (View v = start; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        x += start.getWidth() / 2;
        y += start.getHeight() / 2;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        int toY = (target.getTop() + target.getBottom()) / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The slide menu page: only a drag begun on a row's handle moves that entry to the row it ends on. */
    @Test
    public void dropMovesTheDraggedEntry() throws Exception {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        activity.findViewById(R.id.action_preferences_slidingmenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DragSortListView list = activity.findViewById(R.id.preferences_slidemenu_dslv);
        assertEquals("012345", order());

        // rows 1..6 are the stored entries (row 0 is the fixed Dashboard)
        drag(list, list.getChildAt(1).findViewById(R.id.pref_slidemenu_title), 3);
        assertEquals("012345", order());

        drag(list, list.getChildAt(1).findViewById(R.id.pref_slidemenu_handle), 3);
        assertEquals("120345", order());

        drag(list, list.getChildAt(4).findViewById(R.id.pref_slidemenu_handle), 2);
        assertEquals("132045", order());
    }
}
