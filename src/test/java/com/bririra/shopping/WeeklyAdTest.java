/*
 * Drives the weekly ad screens the way a user would, from the dashboard tile through the
 * department list, the items list and the swipeable detail pages. The shared field ad holds the
 * activity under test, and helpers such as departments, rows and page read it. Rows and pages are
 * reduced to strings, so each assertion compares one readable line. Tests that change quantities
 * sign in first. After a change they wait for server ids with awaitIds, then check both the local
 * list and the server's copy through the base class.
 */
package com.bririra.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.bririra.R;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.activity.WeeklyAdActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.AdPageModel;
import com.bririra.net.VolleyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WeeklyAdTest extends ShoppingTestCase {

    /**
     * Set by openFromDashboard or openDepartment in each test; departments, rows and page all read
     * it, so a test must open the screen before calling them.
     */
    private WeeklyAdActivity ad;

    /**
     * More than one child is needed because child 0 is always the "Departments" header, so a count
     * of 1 means no departments have arrived yet.
     */
    private ViewGroup departments() {
        ViewGroup list = ad.findViewById(R.id.list_departments);
        waitUntil(() -> list.getChildCount() > 1);
        return list;
    }

    /** Opens the weekly ad from the dashboard and taps a department row by its name. */
    private List<View> openDepartment(String name) {
        ad = openFromDashboard(R.id.dash_weeklyad, WeeklyAdActivity.class);
        ViewGroup list = departments();
        // Starts at 1 to pass over the header row. There is no break, so every row with the
        // matching title is clicked.
        for (int i = 1; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txt_title).equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
        return rows();
    }

    /** The rows of the items screen once they are in. */
    private List<View> rows() {
        // Runs queued main-thread work first, so the items list the department or page click
        // brings up is in place before it is looked up.
        idle();
        ViewGroup list = ad.findViewById(R.id.weekly_ad_list);
        waitUntil(() -> list != null && list.getChildCount() > 0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reduces a row to one line such as "Gala Apples 2 for $5 x0 (add)". "(add)" marks a hidden
     * qty_has view and "[toolbar]" marks an open toolbar, so one string shows both the quantity
     * and the row's state.
     */
    private static String row(View row) {
        return text(row, R.id.item_name) + " " + text(row, R.id.item_description) + " x" + text(row, R.id.txt_qty)
                + (row.findViewById(R.id.qty_has).getVisibility() == View.VISIBLE ? "" : " (add)")
                + (row.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE ? " [toolbar]" : "");
    }

    private static List<String> rowTexts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(row(row));
        }
        return texts;
    }

    /**
     * Waits out the toolbar animations after the click, so the visibilities that row() reads are
     * the final ones.
     */
    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        animate();
    }

    /** The page the detail pager shows now. */
    private View page() {
        // The pager keeps pages beside the current one attached as well. The page on screen is the
        // child whose left edge equals the pager's scroll offset, and the txt_price check skips
        // any child that is not an item page.
        animate();
        ViewPager pager = ad.findViewById(R.id.aditem_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.findViewById(R.id.txt_price) != null && child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Joins price, description, effective date and quantity with "|". An empty description leaves
     * "||", as in "$2.99||Effective until: 12/31/2099|0".
     */
    private static String detail(View page) {
        return text(page, R.id.txt_price) + "|" + text(page, R.id.txt_desc) + "|" + text(page, R.id.txt_effective_date)
                + "|" + text(page, R.id.txt_qty);
    }

    @Test
    public void showsPageThumbnailsAndDepartmentsWithCounts() {
        ad = openFromDashboard(R.id.dash_weeklyad, WeeklyAdActivity.class);
        ViewGroup list = departments();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(i == 0 ? text(row, android.R.id.text1) : text(row, R.id.txt_title) + " " + text(row, R.id.txt_qty));
        }
        assertEquals(Arrays.asList("Departments", "Produce 2", "Dairy 2", "Meat & Seafood 2", "Bakery 1", "Frozen 1"),
                shown);

        // The store's three ad pages fill one pager page, with one bubble for it.
        ViewPager pager = ad.findViewById(R.id.viewpager);
        animate();
        assertEquals(1, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        // Each thumbnail slot's tag holds the id of the ad page it shows, so ids 501 to 503 fill
        // slots 00 to 02 in order.
        assertEquals(Arrays.asList(501L, 502L, 503L), Arrays.asList(page.findViewById(R.id.network_image_00).getTag(),
                page.findViewById(R.id.network_image_01).getTag(), page.findViewById(R.id.network_image_02).getTag()));
    }

    @Test
    public void emptyThumbnailSlotsKeepThePlaceholder() {
        // ShurSave Express has one ad page, so its pager page has two empty slots.
        prefs("globals").edit().putLong(ORM.RetailerGroup.TABLE_NAME, 20).putLong(ORM.RetailLocation.TABLE_NAME, 201)
                .commit();
        ad = openFromDashboard(R.id.dash_weeklyad, WeeklyAdActivity.class);
        departments();
        animate();
        // Slot 02 is the third slot; with a single ad page only slot 00 has an image to load.
        ImageView empty = ((ViewPager) ad.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.network_image_02);
        assertNotNull(empty.getDrawable());
        assertEquals(R.drawable.img_placeholder_fail, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listsTheItemsOfADepartmentAndOfAnAdPage() {
        List<View> rows = openDepartment("Produce");
        // Produce has 2 items, matching the count the department list showed, and neither is on
        // the list yet, so both read x0.
        assertEquals(Arrays.asList("Gala Apples 2 for $5 x0 (add)", "Strawberries $2.99 x0 (add)"), rowTexts(rows));
        ImageView image = rows.get(1).findViewById(R.id.img_item);
        waitUntil(() -> {
            animate(); // the image loader hands its replies over 100 ms late
            return image.getDrawable() != null;
        });
        assertEquals("Produce", String.valueOf(ad.getActionBar().getSubtitle()));

        // Back leaves the items list for the department list and the thumbnail pager, which must
        // load again before a thumbnail can be tapped.
        ad.onBackPressed();
        idle();
        departments();
        animate();
        ViewPager pager = ad.findViewById(R.id.viewpager);
        // Page 1 holds the two Produce rows stored above and a third, so it is fetched whole.
        pager.getChildAt(0).findViewById(R.id.network_image_00).performClick();
        assertEquals(Arrays.asList("Gala Apples 2 for $5 x0 (add)", "Strawberries $2.99 x0 (add)",
                "Fresh Farms Milk $2.49 x0 (add)"), rowTexts(rows()));
    }

    @Test
    public void addsAnAdItemToTheListAndChangesItsQuantity() throws Exception {
        // Signed out, the stepper only shows a sign-in prompt, as the last test checks, so
        // quantity changes need a signed-in account.
        signIn();
        List<View> rows = openDepartment("Produce");
        View apples = rows.get(0), berries = rows.get(1);

        // The first tap on the quantity adds the item with quantity 1 and opens its toolbar.
        tap(apples, R.id.action_qty);
        assertEquals("Gala Apples 2 for $5 x1 [toolbar]", row(apples));
        // Waits until the add has a server id, so the changes that follow alter an item the server
        // already knows.
        awaitIds();
        // With the toolbar open, this tap and the add tap take the quantity from 1 to 3.
        tap(apples, R.id.action_qty);
        tap(apples, R.id.action_stepper_add);
        assertEquals("Gala Apples 2 for $5 x3 [toolbar]", row(apples));

        // Only one toolbar is open at a time.
        tap(berries, R.id.action_qty);
        awaitIds();
        assertEquals(Arrays.asList("Gala Apples 2 for $5 x3", "Strawberries $2.99 x1 [toolbar]"), rowTexts(rows));

        // Down to 0 the item leaves the shopping list.
        tap(berries, R.id.action_stepper_subtract);
        assertEquals("Strawberries $2.99 x0 (add)", row(berries));
        // Added and taken back to 0 before the server answers the add, it leaves the server's list too.
        RequestQueue queue = VolleyManager.instance().getRequestQueue();
        // Holding the queue makes the add and the subtract both wait, so neither has a reply when
        // the second one is made.
        queue.stop();
        tap(berries, R.id.action_qty);
        tap(berries, R.id.action_stepper_subtract);
        queue.start();

        // The account's own items were fetched at sign-in, so the list shows them beside the added one.
        Map<String, List<String>> list = sections("Produce=Bananas x6,Gala Apples x3", "Dairy=Milk x2", "Checked=Bread x1");
        // A new list screen reads the local store, so this checks the local copy before the
        // server's copy is checked.
        assertEquals(list, shown(Robolectric.buildActivity(ShoppingListActivity.class).setup().get()));
        assertServerAndRefetchShow(list);
    }

    @Test
    public void detailPagesSwipeAndTheirStepperSavesOneItem() throws Exception {
        signIn();
        // Row 1 is Strawberries; its view action opens the detail pager on that item.
        openDepartment("Produce").get(1).findViewById(R.id.action_view).performClick();
        idle();
        assertEquals("$2.99||Effective until: 12/31/2099|0", detail(page()));

        ViewPager pager = ad.findViewById(R.id.aditem_viewpager);
        // Jumps to page 0, the apples, without a smooth scroll, so page() can find it at once.
        pager.setCurrentItem(0, false);
        View apples = page();
        assertEquals("2 for $5|Limit 4|Effective until: 12/31/2099|0", detail(apples));
        // At quantity 0 the subtract leaves the quantity at 0 and saves nothing.
        apples.findViewById(R.id.action_stepper_subtract).performClick();
        assertEquals("0", text(apples, R.id.txt_qty));
        apples.findViewById(R.id.action_stepper_add).performClick();
        awaitIds();
        // Waiting for the id between the two adds sends the second one as a change to the known
        // item, which ends at 2.
        apples.findViewById(R.id.action_stepper_add).performClick();
        assertEquals("2", text(apples, R.id.txt_qty));

        // One item on the server, and the list it came from shows its quantity.
        assertServerAndRefetchShow(sections("Produce=Bananas x6,Gala Apples x2", "Dairy=Milk x2", "Checked=Bread x1"));
        // Back to the items list, the row reflects the quantity set on the detail page.
        ad.onBackPressed();
        assertEquals("Gala Apples 2 for $5 x2", row(rows().get(0)));
    }

    @Test
    public void swipingBackToAPagerPageKeepsItsFragment() {
        // Seven stored ad pages fill three pager pages.
        for (long id = 601; id <= 607; id++) {
            AdPageModel model = new AdPageModel(id);
            model.pageName = String.valueOf(id);
            model.thumbnail = "http://127.0.0.1:18089/img/adpage-" + id + ".png";
            ORM.AdPage.save(model);
        }
        ad = openFromDashboard(R.id.dash_weeklyad, WeeklyAdActivity.class);
        departments();
        animate();
        ViewPager pager = ad.findViewById(R.id.viewpager);
        View first = pager.getChildAt(0);
        pager.setCurrentItem(2, false);
        animate();
        pager.setCurrentItem(0, false);
        animate();
        // The first page's view is still attached to the pager after the round trip, so its
        // fragment was kept and not built again.
        assertSame(pager, first.getParent());
    }

    /** The system re-creates the activity, as on rotation: the detail page and the ad pages behind it come back. */
    @Test
    public void aRecreatedDetailScreenShowsTheSameItem() {
        openDepartment("Produce").get(1).findViewById(R.id.action_view).performClick();
        idle();
        // Recreates through the controller that openFromDashboard kept. ad must be read again
        // because recreation gives a new activity instance.
        started.recreate();
        ad = (WeeklyAdActivity) started.get();
        assertEquals("$2.99||Effective until: 12/31/2099|0", detail(page()));
    }

    @Test
    public void repliesAfterTheScreenIsLeftAreIgnored() {
        dashboard();
        // The activity is set up and destroyed while the queue is held. The test ends once the
        // replies, let in afterwards, have filled both the ad page and department tables.
        leaveBeforeReplies(WeeklyAdActivity.class, () -> !ORM.AdPage.getAll().isEmpty()
                && !ORM.AdDepartment.getAll().isEmpty());
    }

    @Test
    public void signedOutTheStepperAsksToSignIn() {
        View apples = openDepartment("Produce").get(0);
        tap(apples, R.id.action_qty);
        // Tapping the quantity while signed out opens this dialog instead of adding, so the row
        // stays at x0.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must login to complete this action.", shadowOf(dialog).getMessage().toString());
        assertEquals("Gala Apples 2 for $5 x0 (add)", row(apples));
        // The dialog's positive button starts the sign-in screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(ad).getNextStartedActivity().getComponent().getClassName());

        apples.findViewById(R.id.action_view).performClick();
        View page = page();
        // The detail page's stepper asks with its own wording and also leaves the quantity at 0.
        page.findViewById(R.id.action_stepper_add).performClick();
        assertEquals("You must login to continue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", text(page, R.id.txt_qty));
    }
}
