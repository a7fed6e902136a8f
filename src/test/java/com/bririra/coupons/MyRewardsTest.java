/*
 * Robolectric tests that open the My Rewards screen from dashboard tiles and check four parts of
 * it: its tab bar, the card barcode pager, the program list with its detail, and the savings
 * pager. For the primary card they also check the server through request(). Each test builds the
 * dashboard, signs in, and opens MyRewardsActivity from a tile. It then waits with waitUntil or
 * settle for asynchronous loads and fragment transactions before asserting. The static helpers
 * look inside the opened activity to find a pager by id, a barcode page by its card tag, the
 * container fragment's view, and a fragment count that descends through child managers.
 */
package com.bririra.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.MyRewardsActivity;
import com.bririra.data.ORM;
import com.bririra.fragment.MyPointsFragment;
import com.bririra.fragment.MyRewardsStartFragment;
import com.bririra.fragment.ProgramDetailFragment;
import com.bririra.ui.ThemeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Issue 8, jobs 5 to 8: My Rewards with My Card, My Points and My Savings. */
public class MyRewardsTest extends CouponsCase {

    /**
     * Builds the dashboard before signing in, then taps the given tile and returns the
     * MyRewardsActivity it started, the same steps the first test spells out.
     */
    static MyRewardsActivity openRewards(int tile) {
        MainActivity main = dashboard();
        signIn();
        return open(main, tile, MyRewardsActivity.class);
    }

    /**
     * findViewById infers ViewPager from the return type, so an id of another view type fails with
     * a ClassCastException here rather than in the caller.
     */
    static ViewPager pager(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The barcode page of the card. */
    static View cardPage(Activity activity, long card) {
        ViewGroup pages = pager(activity, R.id.barcodepager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Pages are matched by tag, not by child index, so the result does not depend on the
            // order in which the pager added its page views; the id is boxed to Long because a
            // Long never equals an Integer tag.
            if (Long.valueOf(card).equals(pages.getChildAt(i).getTag())) {
                return pages.getChildAt(i);
            }
        }
        // Only pages the pager currently holds as children are searched, so a card without one
        // fails the test with its id.
        throw new AssertionError("no page for card " + card);
    }

    /** How many fragments of the type the manager and its fragments' own managers hold. */
    static int held(FragmentManager manager, Class<?> type) {
        int held = 0;
        // Each fragment adds 1 if it is of the type, then the count inside its own child manager,
        // so a matching fragment nested two managers deep is still counted once.
        for (Fragment fragment : manager.getFragments()) {
            held += (type.isInstance(fragment) ? 1 : 0) + held(fragment.getChildFragmentManager(), type);
        }
        return held;
    }

    static View content(Activity activity) {
        // Requires a fragment in the container: findFragmentById returns null for an empty
        // container, and getView would then throw.
        return activity.getFragmentManager().findFragmentById(R.id.es_fragment_activity_container).getView();
    }

    /** Job 5: three tabs over the pager, on My Card from its tile and on My Points from the points tile. */
    @Test
    public void tabsOpenOnMyCardOrFromThePointsTileOnMyPoints() {
        MainActivity main = dashboard();
        signIn();
        MyRewardsActivity activity = open(main, R.id.dash_mycard, MyRewardsActivity.class);
        ActionBar bar = activity.getActionBar();
        assertEquals(Arrays.asList("My Card", "My Points", "My Savings"), tabs(bar));
        // Opened from the card tile, the bar and the pager both start at index 0.
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(0, pager(activity, R.id.myrewards_viewpager).getCurrentItem());
        // Selecting the third tab must move the pager to page 2, so tab selection drives the
        // pager.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager(activity, R.id.myrewards_viewpager).getCurrentItem());

        // The same dashboard opens the screen a second time from the points tile, and both the
        // selected tab and the pager page then start at 1.
        MyRewardsActivity points = open(main, R.id.dash_mypoints, MyRewardsActivity.class);
        assertEquals(1, points.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, pager(points, R.id.myrewards_viewpager).getCurrentItem());
    }

    /** Job 6: a page per card from the primary one; another card's clip icon makes it primary, here and on the server. */
    @Test
    public void myCardShowsEachCardAndMakesAnotherPrimary() {
        MyRewardsActivity activity = openRewards(R.id.dash_mycard);
        // The adapter has a page for each of the two cards, and the pager starts on page 0, the
        // primary card's.
        assertEquals(2, pager(activity, R.id.barcodepager).getAdapter().getCount());
        assertEquals(0, pager(activity, R.id.barcodepager).getCurrentItem());
        View spare = cardPage(activity, SPARE_CARD);
        // The barcode text is the card number with "41" in front, on the spare page and on the
        // primary page alike.
        assertEquals("41" + SPARE_CARD, text(spare, R.id.txt_barcode));
        assertEquals("Spare card", text(spare, R.id.txt_card_name));
        assertEquals("41" + CARD, text(cardPage(activity, CARD), R.id.txt_barcode));
        assertTrue(((ImageView) spare.findViewById(R.id.img_barcode)).getDrawable() != null);
        // the primary card's icon does nothing
        assertFalse(cardPage(activity, CARD).findViewById(R.id.svg_clip).performClick());
        // performClick above returns false only when the view has no click listener, and no dialog
        // follows either.
        assertNull(dialog());

        // Tapping the spare card's icon shows an alert saying clipped coupons stay on the previous
        // card.
        spare.findViewById(R.id.svg_clip).performClick();
        assertEquals("Alert", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("eCoupons will now be clipped to this card. Previously clipped eCoupons do not transfer between cards.",
                String.valueOf(shadowOf(dialog()).getMessage()));
        // After the switch the new primary's name takes the theme color parsed from ThemeHelper,
        // and the old primary's falls back to dark gray.
        int theme = Color.parseColor(ThemeHelper.getColor());
        assertEquals(theme, ((TextView) spare.findViewById(R.id.txt_card_name)).getCurrentTextColor());
        assertEquals(Color.DKGRAY, ((TextView) cardPage(activity, CARD).findViewById(R.id.txt_card_name)).getCurrentTextColor());
        // The local store names the spare card primary as soon as the click returns; the server
        // update is asynchronous, so the GET is polled until it reports "Y", after which the old
        // card must read "N".
        assertEquals(SPARE_CARD, ORM.Card.getPrimary().getPrimaryKey());
        waitUntil(() -> "Y".equals(request(Request.Method.GET, "/carduser/" + SPARE_CARD, null).optString("is_primary")));
        assertEquals("N", request(Request.Method.GET, "/carduser/" + CARD, null).optString("is_primary"));
    }

    /** Job 7: the programs with balance and progress; a row opens its detail, and back returns to My Points. */
    @Test
    public void myPointsListsProgramsAndOpensTheirDetail() {
        MyRewardsActivity activity = openRewards(R.id.dash_mypoints);
        ViewGroup list = activity.findViewById(R.id.mypoints_list);
        // The list fills asynchronously; once it has its three rows, the loading view must be
        // gone.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Names and balances are read column by column from the rows, in list order.
        assertEquals(Arrays.asList("Fuel Rewards", "Baby Club", "Pharmacy Points"), column(list, R.id.txt_program_name));
        assertEquals(Arrays.asList("250", "4", "120"), column(list, R.id.txt_program_value));
        // The third row, Pharmacy Points, has its progress bar at 60.
        assertEquals(60, ((ProgressBar) list.getChildAt(2).findViewById(R.id.program_progress)).getProgress());

        // Tapping a row replaces the container's fragment; settle lets that transaction run before
        // content() reads the container.
        row(list, R.id.txt_program_name, "Baby Club").performClick();
        settle();
        View detail = content(activity);
        assertEquals("Baby Club", text(detail, R.id.txt_program_name));
        assertEquals("A free box after 10 stamps", text(detail, R.id.txt_program_description));
        assertEquals("4", text(detail, R.id.txt_program_number));
        assertEquals("Buy any diapers", text(detail, R.id.txt_program_misc1));
        assertEquals("1 stamp per box of diapers", text(detail, R.id.txt_program_misc2));
        assertEquals("Points Redeemed: 10", text(detail, R.id.txt_program_redeemed));
        assertEquals(40, ((ProgressBar) detail.findViewById(R.id.program_progress)).getProgress());

        // Back pops the detail and restores the start fragment, with My Points still the selected
        // tab.
        activity.onBackPressed();
        settle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.es_fragment_activity_container)
                instanceof MyRewardsStartFragment);
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        // the pager gets its pages back rather than adding them again
        assertEquals(1, held(activity.getFragmentManager(), MyPointsFragment.class));
        // The restored My Points page loads its list again up to three rows.
        waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.mypoints_list)).getChildCount() == 3);
    }

    /** Job 7: with no programs at the user's store the message shows; a program no longer stored shows no detail. */
    @Test
    public void noProgramsShowTheMessageAndAnUnknownProgramNoDetail() {
        MainActivity main = dashboard();
        // The user's location is set to store 102 on the server before signing in and opening the
        // screen, so the list loads for a store with no programs.
        request(Request.Method.POST, String.format("/user/%s/location/102", USER_ID), null);
        signIn();
        MyRewardsActivity activity = open(main, R.id.dash_mypoints, MyRewardsActivity.class);
        TextView message = activity.findViewById(R.id.mypoints_text);
        // The message becomes visible once the empty reply is handled, and the list stays without
        // rows.
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString().startsWith("It appears there aren't any programs currently available"));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mypoints_list)).getChildCount());

        // A View built here and never attached is passed to onAction with the tag 2L, as a row
        // whose program is not in the store would be; after settle the container must not hold a
        // ProgramDetailFragment.
        View gone = new View(activity);
        gone.setTag(2L);
        activity.onAction(gone);
        settle();
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.es_fragment_activity_container)
                instanceof ProgramDetailFragment);
    }

    /** Job 8: the loyalty-card page shows the card total and the address page the household total; the toggles move the pager. */
    @Test
    public void mySavingsShowsTheCardAndHouseholdTotals() {
        MainActivity main = dashboard();
        signIn();
        // Under Robolectric the tile click only records an intent; the activity is built from it
        // with an ActivityController so the test can recreate it later.
        main.findViewById(R.id.dash_mycard).performClick();
        settle();
        ActivityController<MyRewardsActivity> controller =
                Robolectric.buildActivity(MyRewardsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // the pages come back when the screen is turned
        controller.recreate();
        // settle after recreate lets the new instance build its fragments and start its loads.
        settle();
        // controller.get returns the recreated instance, so views are looked up again rather than
        // reused from the first one.
        MyRewardsActivity activity = controller.get();
        ViewGroup pages = pager(activity, R.id.savingspager);
        Map<String, String> shown = new HashMap<>();
        // Each poll records every child page's title and total into one map; the wait ends when
        // two titles are present and neither total is empty, so the order of the pages does not
        // matter.
        waitUntil(() -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                shown.put(text(pages.getChildAt(i), R.id.txt_title), text(pages.getChildAt(i), R.id.txt_savings));
            }
            return shown.size() == 2 && !shown.containsValue("");
        });
        Map<String, String> expected = new HashMap<>();
        expected.put("Total savings for the last 12 months with your loyalty card", "$33.00");
        expected.put("Total savings for the last 12 month at your address", "$120.75");
        assertEquals(expected, shown);
        // The loading view sits beside the pager in its parent and must be hidden once both totals
        // show.
        assertEquals(View.GONE, ((View) pages.getParent()).findViewById(R.id.loading).getVisibility());

        View mine = activity.findViewById(R.id.action_toggle_mysavings);
        View house = activity.findViewById(R.id.action_toggle_housesavings);
        // The house toggle moves the pager to page 1 and takes the theme color as its background,
        // while the card toggle turns white; both backgrounds must be ColorDrawables or the casts
        // throw.
        house.performClick();
        settle();
        assertEquals(1, ((ViewPager) pages).getCurrentItem());
        assertEquals(Color.parseColor(ThemeHelper.getColor()), ((ColorDrawable) house.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) mine.getBackground()).getColor());
        // The card toggle brings the pager back to page 0 and turns the house toggle white again.
        mine.performClick();
        settle();
        assertEquals(0, ((ViewPager) pages).getCurrentItem());
        assertEquals(Color.WHITE, ((ColorDrawable) house.getBackground()).getColor());
    }
}
