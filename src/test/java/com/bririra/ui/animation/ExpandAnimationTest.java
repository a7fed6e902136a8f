package com.bririra.ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bririra.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ExpandAnimationTest extends AppTestCase {

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A GONE view opens to its height at once visible; a VISIBLE one closes and turns GONE only at the end. */
    @Test
    public void opensGoneAndClosesVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        View toolbar = new View(activity);
        toolbar.setMinimumHeight(40);
        toolbar.setVisibility(View.GONE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        run(10);

        toolbar.startAnimation(new ExpandAnimation(toolbar, 80));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        run(40);
        int midway = toolbar.getHeight();
        assertTrue("midway height " + midway, midway > 0 && midway < 40);
        run(200);
        assertTrue(toolbar.getAnimation().hasEnded());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar.getLayoutParams().height);
        assertEquals(40, toolbar.getHeight());

        toolbar.startAnimation(new ExpandAnimation(toolbar, 80));
        run(40);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(toolbar.getHeight() < 40);
        run(200);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar.getLayoutParams().height);
    }
}
