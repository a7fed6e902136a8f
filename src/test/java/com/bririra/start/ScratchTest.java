package com.bririra.start;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.PickRetailerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScratchTest extends StartCase {
    @Test
    public void scratch() {
        MainActivity main = dashboard();
        PickRetailerActivity activity = Robolectric.buildActivity(PickRetailerActivity.class, tap(main, R.id.drawer_mystore)).setup().get();
        ListView groups = activity.findViewById(R.id.list);
        System.out.println("DBG count=" + groups.getCount() + " children=" + groups.getChildCount() + " w=" + groups.getWidth() + " shown=" + groups.isShown() + " adapter=" + groups.getAdapter());
        for (int i = 0; i < groups.getChildCount(); i++) {
            ImageView v = (ImageView) groups.getChildAt(i);
            System.out.println("DBG row " + i + " " + v.getWidth() + "x" + v.getHeight() + " d=" + v.getDrawable());
        }
        settle(); settle();
        for (int i = 0; i < groups.getChildCount(); i++) {
            ImageView v = (ImageView) groups.getChildAt(i);
            System.out.println("DBG row " + i + " " + v.getWidth() + "x" + v.getHeight() + " d=" + v.getDrawable());
        }
        boolean r = shadowOf(groups).performItemClick(1);
        System.out.println("DBG click=" + r + " finishing=" + activity.isFinishing());
    }
}
