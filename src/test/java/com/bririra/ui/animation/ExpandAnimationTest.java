package com.bririra.ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.bririra.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ExpandAnimationTest extends AppTestCase {

    /** Runs the animation, started at 0, to the given time. */
    private static void at(Animation animation, long ms) {
        animation.getTransformation(ms, new Transformation());
    }

    /** A GONE toolbar opens to its height, at once visible; a VISIBLE one closes and turns GONE only at the end. */
    @Test
    public void opensGoneAndClosesVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.addView(new View(activity), new LinearLayout.LayoutParams(10, 40));
        toolbar.setVisibility(View.GONE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();

        Animation open = new ExpandAnimation(toolbar, 80);
        open.setStartTime(0);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        at(open, 40);
        assertTrue("height " + params.height, params.height > 0 && params.height < 40);
        at(open, 100);
        assertTrue(open.hasEnded());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, toolbar.getHeight());

        Animation close = new ExpandAnimation(toolbar, 80);
        close.setStartTime(0);
        at(close, 40);
        assertTrue("height " + params.height, params.height > 0 && params.height < 40);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        at(close, 100);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
    }
}
