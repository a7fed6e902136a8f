/*
 * Drives MainActivity's first-run tutorial under Robolectric by sending taps to the window's decor
 * view and reading which ShowcaseView titles it holds. shown() first runs one second of the paused
 * main looper so that fades finish, then reads each ShowcaseView's title; tap() sends a down and
 * an up at one point. The test walks the pages in order and checks that a tap on the mark opens
 * SignInActivity while the page stays.
 */
package com.bririra.ui.showcaseview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.ui.showcaseview.targets.ViewTarget;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ShowcaseTest extends AppTestCase {

    /** The titles of the showcases over the window, after letting their fades end. */
    private static List<String> shown(ViewGroup decor) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                // Takes the title from the ShowcaseView's first child, a ViewGroup, and that
                // group's first child, a TextView; any other layout would throw
                // ClassCastException.
                ViewGroup text = (ViewGroup) ((ViewGroup) decor.getChildAt(i)).getChildAt(0);
                titles.add(((TextView) text.getChildAt(0)).getText().toString());
            }
        }
        return titles;
    }

    private static void tap(ViewGroup decor, int x, int y) {
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time t; the up comes 50 ms later at the same point, so the
        // pair reads as one tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first-run tutorial: a tap outside the mark hides a page and the listener shows the next; a tap on the mark reaches the view under it. */
    @Test
    public void tapOutsideHidesAndChainsThePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(List.of("Quick access"), shown(decor));

        // A point 10 px in from the bottom-right corner lies outside the mark.
        tap(decor, decor.getWidth() - 10, decor.getHeight() - 10);
        assertEquals(List.of("Register or sign in"), shown(decor));

        Point mark = new ViewTarget(R.id.dash_account, activity).getPoint();
        tap(decor, mark.x, mark.y);
        assertEquals(List.of("Register or sign in"), shown(decor));
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(decor, decor.getWidth() - 10, decor.getHeight() - 10);
        assertEquals(List.of("That's All!"), shown(decor));
        tap(decor, 10, 10);
        assertEquals(List.of(), shown(decor));
    }
}
