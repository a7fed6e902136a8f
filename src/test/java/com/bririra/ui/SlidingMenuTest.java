package com.bririra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.slidingmenu.SlidingMenu;
import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


public class SlidingMenuTest extends AppTestCase {

    private static void swipe(View decor, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** The window slides aside for the navigation menu by a right swipe or the home button, and back by a tap, home or back. */
    @Test
    public void opensAndClosesOverMainActivity() {
        RuntimeEnvironment.getApplication().getSharedPreferences("globals", 0).edit()
                .putBoolean("tutorialViewed", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        SlidingMenu menu = (SlidingMenu) decor.getChildAt(0);
        View content = menu.getChildAt(1);
        int width = menu.getWidth();

        swipe(decor, 20, width * 0.8f, menu.getHeight() / 2f);
        assertTrue(menu.isMenuShowing());
        float open = content.getTranslationX();
        assertTrue("content at " + open, open > width / 2f && open < width);

        // a tap on the strip of content still in view
        swipe(decor, width - 5, width - 5, menu.getHeight() / 2f);
        assertFalse(menu.isMenuShowing());
        assertEquals(0f, content.getTranslationX(), 0f);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        assertEquals(open, content.getTranslationX(), 0f);
        activity.onBackPressed();
        settle();
        assertFalse(menu.isMenuShowing() || activity.isFinishing());
        assertEquals(0f, content.getTranslationX(), 0f);

        // the menu is the navigation list
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
        activity.findViewById(R.id.drawer_preferences).performClick();
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
