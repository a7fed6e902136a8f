package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.PickRetailerActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.UserRetailerGroupModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.stream.IntStream;

/** Job 9: picking a store while signed out, from the slide menu's My Store row. */
public class PickRetailerTest extends StartCase {

    private static PickRetailerActivity pick() {
        MainActivity main = dashboard();
        PickRetailerActivity activity = Robolectric.buildActivity(PickRetailerActivity.class, tap(main, R.id.drawer_mystore)).setup().get();
        settle();
        return activity;
    }

    /** Taps the row of the retailer group with that id (the rows come in the stored joins' order). */
    private static void tapGroup(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((RetailerGroupModel) list.getItemAtPosition(i)).getPrimaryKey() == id) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no group " + id);
    }

    /** The groups show their logos; a group with several locations lists them, and the one tapped is stored and used. */
    @Test
    public void groupThenLocationIsStoredAndUsed() {
        PickRetailerActivity activity = pick();
        ListView groups = activity.findViewById(R.id.list);
        assertEquals(3, groups.getCount());
        // the image loader hands its replies over 100 ms late, so the clock moves on while waiting
        waitUntil(() -> {
            settle();
            return IntStream.range(0, 3).allMatch(i -> ((ImageView) groups.getChildAt(i)).getDrawable() != null);
        });
        // Each group's logo is its own image, told apart by its colour.
        assertEquals(3, IntStream.range(0, 3).map(i -> ((BitmapDrawable) ((ImageView) groups.getChildAt(i)).getDrawable())
                .getBitmap().getPixel(0, 0)).distinct().count());

        tapGroup(groups, 10);
        ListView locations = activity.findViewById(R.id.list);
        assertEquals(3, locations.getCount());
        RetailLocationModel chosen = (RetailLocationModel) locations.getItemAtPosition(1);
        assertEquals(chosen.locationName, ((TextView) locations.getChildAt(1).findViewById(R.id.location_name)).getText());
        shadowOf(locations).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(10, prefs("globals").getLong(ORM.RetailerGroup.TABLE_NAME, 0));
        assertEquals(chosen.getPrimaryKey(), prefs("globals").getLong(ORM.RetailLocation.TABLE_NAME, 0));
        UserRetailerGroupModel primary = ORM.UserRetailerGroup.getPrimaryGroup();
        assertEquals(10, primary.retailerGroupIdentifier);
        assertEquals(chosen.getPrimaryKey(), primary.selectedLocationIdentifier);
    }

    /** A group with a single location is stored at once, without a location list. */
    @Test
    public void groupWithOneLocationIsStoredAtOnce() {
        PickRetailerActivity activity = pick();
        tapGroup(activity.findViewById(R.id.list), 20);
        assertTrue(activity.isFinishing());
        assertEquals(20, prefs("globals").getLong(ORM.RetailerGroup.TABLE_NAME, 0));
        assertEquals(201, prefs("globals").getLong(ORM.RetailLocation.TABLE_NAME, 0));
    }

    /** A group with no locations opens an empty location list; nothing is stored. */
    @Test
    public void groupWithNoLocationsListsNone() {
        PickRetailerActivity activity = pick();
        ORM.RetailerGroupLocation.deleteAll(ORM.RetailerGroup.COLUMN_ID + " = 20");
        tapGroup(activity.findViewById(R.id.list), 20);
        assertEquals(0, activity.<ListView>findViewById(R.id.list).getCount());
        assertFalse(activity.isFinishing());
        assertEquals(0, prefs("globals").getLong(ORM.RetailLocation.TABLE_NAME, 0));
    }

    /** A single group with no locations, or no group at all, shows an empty list and stores nothing. */
    @Test
    public void noLocationOrNoGroupShowsAnEmptyList() {
        Intent intent = tap(dashboard(), R.id.drawer_mystore);
        ORM.CallerRetailerGroup.deleteAll(ORM.RetailerGroup.COLUMN_ID + " != 20");
        ORM.RetailerGroupLocation.deleteAll(ORM.RetailerGroup.COLUMN_ID + " = 20");
        for (int i = 0; i < 2; i++) {
            PickRetailerActivity activity = Robolectric.buildActivity(PickRetailerActivity.class, intent).setup().get();
            settle();
            assertEquals(0, activity.<ListView>findViewById(R.id.list).getCount());
            assertFalse(activity.isFinishing() || prefs("globals").contains(ORM.RetailLocation.TABLE_NAME));
            ORM.CallerRetailerGroup.deleteAll(null);
        }
    }
}
