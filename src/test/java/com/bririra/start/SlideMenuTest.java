/*
 * Tests of the slide menu: opening and closing it by touch, building its rows from the "slidemenu"
 * JSON stored in the globals preferences, and where each row leads. Rows are checked both signed
 * out on the dashboard and signed in from another screen. rows reads the row order and is shared
 * with the preferences tests. storeMenu must run before a MainActivity is built for the stored
 * menu to be used. swipe sends a synthetic horizontal drag to the window's decor view. Navigation
 * is checked through StartCase's tap and opened, which return the next started intent.
 */
package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.slidingmenu.SlidingMenu;
import com.bririra.R;
import com.bririra.activity.ECouponsActivity;
import com.bririra.activity.FeedbackActivity;
import com.bririra.activity.HelpActivity;
import com.bririra.activity.MainActivity;
import com.bririra.activity.MyProfileActivity;
import com.bririra.activity.MyRewardsActivity;
import com.bririra.activity.PickRetailerActivity;
import com.bririra.activity.PreferencesActivity;
import com.bririra.activity.RecipesActivity;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.data.model.RetailerGroupModel.RetailerFeatures;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the slide menu's rows and what each one opens. */
public class SlideMenuTest extends StartCase {

    /** The ids of the menu's rows, top to bottom. */
    static List<Integer> rows(Activity activity) {
        // The rows are the direct children of the basement list, so child order is the order on
        // screen.
        ViewGroup list = activity.findViewById(R.id.basement_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(list.getChildAt(i).getId());
        }
        return ids;
    }

    private static void storeMenu(String json) {
        // commit writes synchronously, so an activity built right after reads the new menu.
        prefs("globals").edit().putString("slidemenu", json).commit();
    }

    private static void swipe(View decor, float fromX, float toX, float y) {
        // Down at fromX, then four moves 10 ms apart, each a quarter of the way, then up at toX at
        // 50 ms; from 20 to 400 the moves land at 115, 210, 305 and 400. Equal ends make a tap.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** The window slides aside for the menu by a right swipe, and back by a tap on the content still in view. */
    @Test
    public void swipeOpensTheMenuAndATapClosesIt() {
        // Marks the tutorial as seen so no showcase is drawn over the dashboard during the swipes.
        prefs("globals").edit().putBoolean("tutorialViewed", true).commit();
        MainActivity main = dashboard();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The sliding menu is the decor view's first child, and it holds the screen's content as
        // its second child.
        SlidingMenu menu = (SlidingMenu) decor.getChildAt(0);
        View content = menu.getChildAt(1);
        int width = menu.getWidth();

        // A right swipe at mid-height, from near the left edge to 80% of the width.
        swipe(decor, 20, width * 0.8f, menu.getHeight() / 2f);
        assertTrue(menu.isMenuShowing());
        float open = content.getTranslationX();
        // The content slides more than halfway across but stays partly in view.
        assertTrue("content at " + open, open > width / 2f && open < width);

        // A tap near the right edge lands on the content still in view, which closes the menu.
        swipe(decor, width - 5, width - 5, menu.getHeight() / 2f);
        assertFalse(menu.isMenuShowing());
        assertEquals(0f, content.getTranslationX(), 0f);
    }

    /** Dashboard, the enabled entries in their stored order, then Preferences and Feedback; an unreadable menu leaves the fixed rows. */
    @Test
    public void rowsFollowTheStoredMenu() {
        // Array order differs from the position fields, so the rows must follow the positions: My
        // Store (id 5) comes first, Shopping List (id 0) next, and eCoupons (id 1) is left out
        // because it is disabled.
        storeMenu("[{\"position\":1,\"id\":0,\"enabled\":true},{\"position\":0,\"id\":5,\"enabled\":true},"
                + "{\"position\":2,\"id\":1,\"enabled\":false},{\"position\":3,\"id\":2,\"enabled\":true},"
                + "{\"position\":4,\"id\":3,\"enabled\":true},{\"position\":5,\"id\":4,\"enabled\":true}]");
        MainActivity main = dashboard();
        assertEquals(Arrays.asList(R.id.drawer_dash, R.id.drawer_mystore, R.id.drawer_shoppinglist,
                R.id.drawer_recipebox, R.id.drawer_mycard, R.id.drawer_account, R.id.drawer_preferences,
                R.id.drawer_feedback), rows(main));
        assertEquals("My Store", ((TextView) main.findViewById(R.id.drawer_mystore).findViewById(R.id.row_title)).getText());

        // Unreadable JSON leaves only the three fixed rows.
        storeMenu("not a menu");
        assertEquals(Arrays.asList(R.id.drawer_dash, R.id.drawer_preferences, R.id.drawer_feedback),
                rows(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /** Signed out on the dashboard: rows that need a user ask to sign in, the others open their screens, Dashboard closes the menu. */
    @Test
    public void signedOutRowsOnTheDashboard() {
        MainActivity main = dashboard();
        // Each of these rows needs a signed-in user, so it opens nothing and shows the sign-in
        // prompt instead.
        for (int id : new int[] {R.id.drawer_shoppinglist, R.id.drawer_recipebox, R.id.drawer_mycard}) {
            assertNull(opened(main, id));
            assertEquals("Login required", dialog());
        }
        assertEquals(SignInActivity.class.getName(), opened(main, R.id.drawer_account));
        assertEquals(PickRetailerActivity.class.getName(), opened(main, R.id.drawer_mystore));
        assertEquals(PreferencesActivity.class.getName(), opened(main, R.id.drawer_preferences));
        assertEquals(FeedbackActivity.class.getName(), opened(main, R.id.drawer_feedback));
        // Signed out, eCoupons still opens, but without the "clipped" extra.
        Intent coupons = tap(main, R.id.drawer_ecoupons);
        assertEquals(ECouponsActivity.class.getName(), coupons.getComponent().getClassName());
        assertFalse(coupons.hasExtra("clipped"));

        SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.getWindow().getDecorView()).getChildAt(0);
        // The home button opens the menu; the Dashboard row below must close it without finishing
        // the dashboard.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(menu.isMenuShowing());
        tap(main, R.id.drawer_dash);
        assertFalse(menu.isMenuShowing() || main.isFinishing());
    }

    /** Signed in, from another screen: each row closes that screen and opens its own with its extras; a missing feature is refused. */
    @Test
    public void signedInRowsElsewhere() {
        // Help is built on its own, then the user signs in, so each row is tapped from a screen
        // other than the dashboard.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        signIn();
        // My Store, once signed in, opens the profile with the "mystore" extra and finishes Help.
        Intent store = tap(help, R.id.drawer_mystore);
        assertTrue(help.isFinishing());
        assertEquals(MyProfileActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra("mystore", false));
        assertTrue(tap(help, R.id.drawer_ecoupons).getBooleanExtra("clipped", false));
        Intent box = tap(help, R.id.drawer_recipebox);
        assertEquals(RecipesActivity.class.getName(), box.getComponent().getClassName());
        assertTrue(box.getBooleanExtra("recipebox", false));
        assertEquals(ShoppingListActivity.class.getName(), opened(help, R.id.drawer_shoppinglist));
        assertEquals(MyProfileActivity.class.getName(), opened(help, R.id.drawer_account));
        assertEquals(MyRewardsActivity.class.getName(), opened(help, R.id.drawer_mycard));

        // The primary group now has only the NONE feature, so My Card and eCoupons are refused
        // with a dialog instead of opening.
        pickGroupWith(RetailerFeatures.NONE);
        for (int id : new int[] {R.id.drawer_mycard, R.id.drawer_ecoupons}) {
            assertNull(opened(help, id));
            assertEquals("Feature unavailable", dialog());
        }
    }
}
