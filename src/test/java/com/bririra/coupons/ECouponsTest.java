/*
 * Each test starts the app at the dashboard, signs in when it needs a card holder, opens the
 * eCoupons screen through open() and checks its tabs, rows, savings bar and dialogs. What a clip
 * changes on the server is confirmed by querying it directly through onServer() and listCoupons(),
 * both built on request(), which blocks by running the main looper until the reply arrives. Tests
 * that skip signIn() see the screen as a signed-out user. The server's data is reset before each
 * test, so a clip or hidden card in one test does not reach the next.
 */
package com.bririra.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.bririra.App;
import com.bririra.R;
import com.bririra.activity.ECouponsActivity;
import com.bririra.activity.MainActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.data.ORM;

import apistub.ApiServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 8, jobs 1 to 4: eCoupons, its Available, Clipped and Redeemed lists, and clipping. */
public class ECouponsTest extends CouponsCase {

    /**
     * The container holding the savings bar and one row per Available coupon; the tests read
     * titles and texts from its rows.
     */
    static View available(Activity activity) {
        return activity.findViewById(R.id.ecoupons_available_container);
    }

    /** Opens eCoupons from the dashboard tile and waits for the server's Available list. */
    static ECouponsActivity openAvailable(MainActivity main) {
        ECouponsActivity activity = open(main, R.id.dash_ecoupons, ECouponsActivity.class);
        // The rows come from a server reply, so the wait polls until at least one title shows;
        // settle() then lets layouts and animations end.
        waitUntil(() -> column(available(activity), R.id.txt_title).size() > 0);
        settle();
        return activity;
    }

    /**
     * Index of the page shown: 0 Available, 1 Clipped, 2 Redeemed, the order the tabs are asserted
     * in.
     */
    static int page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.ecoupons_available_viewpager)).getCurrentItem();
    }

    /** Ids of the coupons the server holds for the primary card in the statuses. */
    static List<Long> onServer(String statuses) {
        Map<String, String> params = new HashMap<>();
        params.put("provider_id", "1");
        // statuses is put in the path as given, for example "Subscribed"; the reply's "ecoupon"
        // array holds one object per coupon.
        JSONArray coupons = request(Request.Method.GET, String.format("/user/%s/card/%s/coupon/%s", USER_ID, CARD, statuses),
                params).optJSONArray("ecoupon");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < coupons.length(); i++) {
            ids.add(coupons.optJSONObject(i).optLong("ecoupon_id"));
        }
        return ids;
    }

    /** The coupon ids of the items on the user's shopping list on the server. */
    static List<String> listCoupons() {
        long listId = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0).getLong("list_id", 0);
        JSONArray items = request(Request.Method.GET, String.format("/user/%s/list/%s/item", USER_ID, listId), null)
                .optJSONArray("list_items");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Each item becomes "name=coupon_id"; optString gives an empty string for a missing
            // coupon id, so a plain item reads like "Milk=". Sorting makes the comparison
            // independent of the server's order.
            ids.add(items.optJSONObject(i).optString("name") + "=" + items.optJSONObject(i).optString("coupon_id"));
        }
        Collections.sort(ids);
        return ids;
    }

    /** Job 1: a card holder gets three tabs over the pager, on Available from the tile and on Clipped from the menu. */
    @Test
    public void cardHolderGetsThreeTabsAndTheMenuOpensClipped() {
        MainActivity main = dashboard();
        signIn();
        ECouponsActivity activity = open(main, R.id.dash_ecoupons, ECouponsActivity.class);
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(Arrays.asList("Available", "Clipped", "Redeemed"), tabs(bar));
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(0, page(activity));
        // a tab moves the pager, and a swipe selects the tab
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, page(activity));
        ((ViewPager) activity.findViewById(R.id.ecoupons_available_viewpager)).setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        // The menu row lives on the dashboard, so it is opened from main again; this copy of the
        // screen comes up on Clipped, index 1, not on Available.
        ECouponsActivity fromMenu = open(main, R.id.drawer_ecoupons, ECouponsActivity.class);
        assertEquals(1, fromMenu.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, page(fromMenu));
    }

    /** Job 1 otherwise, job 3 signed out: Available alone with every offered coupon, and a clip asks to sign in. */
    @Test
    public void signedOutSeesAvailableAloneAndIsAskedToSignIn() {
        // No signIn(), so the screen is opened as a signed-out user.
        ECouponsActivity activity = openAvailable(dashboard());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        assertEquals(0, activity.getActionBar().getTabCount());
        // Six titles: every offered coupon, including the two the user has clipped and the one
        // redeemed, which the signed-in Available list leaves out.
        assertEquals(Arrays.asList("Fresh Farms Milk", "Golden Loaf Bread", "Sunny Morning Coffee", "Crunchy Oats Cereal",
                "Garden Salsa", "Fresh Chicken Breasts"), column(available(activity), R.id.txt_title));

        row(available(activity), R.id.txt_title, "Golden Loaf Bread").findViewById(R.id.btn_clip).performClick();
        assertEquals("Login required", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("You must login to clip coupons.", String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 2: the savings bar, then a row for each unclipped, unredeemed coupon; More/Less opens and closes its details. */
    @Test
    public void availableShowsSavingsAndUnclippedCouponsWithDetails() {
        MainActivity main = dashboard();
        signIn();
        ECouponsActivity activity = openAvailable(main);
        View list = available(activity);
        // The bar works in cents: $4.00 is progress 400 out of a maximum of 875 for $8.75.
        assertEquals("$4.00", text(list, R.id.txt_acquired));
        assertEquals("out of $8.75", text(list, R.id.txt_total));
        ProgressBar bar = list.findViewById(R.id.progressbar);
        assertEquals(400, bar.getProgress());
        assertEquals(875, bar.getMax());
        // Three rows: the six offered coupons minus the two clipped and the one redeemed.
        assertEquals(Arrays.asList("Fresh Farms Milk", "Golden Loaf Bread", "Fresh Chicken Breasts"),
                column(list, R.id.txt_title));

        View row = row(list, R.id.txt_title, "Golden Loaf Bread");
        assertEquals("$0.75 off", text(row, R.id.txt_deal));
        assertEquals("Any Golden Loaf bread, 20 oz", text(row, R.id.txt_deal_details));
        assertEquals("12/31/2099", text(row, R.id.txt_expiration));
        View drawer = row.findViewById(R.id.drawer);
        Button more = row.findViewById(R.id.btn_more);
        // The details start hidden; settle() after each click lets the click's layout and any
        // animation end before visibility is checked.
        assertEquals(View.GONE, drawer.getVisibility());
        more.performClick();
        settle();
        assertEquals("Less...", more.getText().toString());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(drawer.getHeight() > 0);
        more.performClick();
        settle();
        assertEquals("More...", more.getText().toString());
        assertEquals(View.GONE, drawer.getVisibility());
    }

    /** Job 3: a clip moves the row to Clipped, grows the bar and reaches the server; the preference decides the list item. */
    @Test
    public void clipMovesCouponsToClippedAndTheServer() {
        MainActivity main = dashboard();
        signIn();
        ECouponsActivity activity = openAvailable(main);
        View clipped = activity.findViewById(R.id.ecoupons_clipped_container);
        // Waiting for the two server rows on Clipped first means the later count of four there is
        // the server's two plus the two clips.
        waitUntil(() -> column(clipped, R.id.txt_title).size() == 2);

        row(available(activity), R.id.txt_title, "Fresh Farms Milk").findViewById(R.id.btn_clip).performClick();
        settle();
        assertEquals(Arrays.asList("Golden Loaf Bread", "Fresh Chicken Breasts"), column(available(activity), R.id.txt_title));
        assertEquals("$5.00", text(available(activity), R.id.txt_acquired));
        View row = row(clipped, R.id.txt_title, "Fresh Farms Milk");
        assertEquals("Clipped", text(row, R.id.btn_clip));
        assertFalse(row.findViewById(R.id.btn_clip).isClickable());
        // The list item is added by a later request, so the check polls the server; each
        // listCoupons() call runs its own wait inside this one.
        waitUntil(() -> listCoupons().contains("Fresh Farms Milk=9001"));

        // with the preference off, the next clip adds no list item
        RuntimeEnvironment.getApplication().getSharedPreferences("globals", 0).edit()
                .putBoolean("ecoupon_clip_shoppinglist", false).commit();
        row(available(activity), R.id.txt_title, "Fresh Chicken Breasts").findViewById(R.id.btn_clip).performClick();
        settle();
        assertEquals(Arrays.asList("Golden Loaf Bread"), column(available(activity), R.id.txt_title));
        // From $5.00 to $8.00: the second clip adds $3.00, just as the first added $1.00 to the
        // $4.00 start.
        assertEquals("$8.00", text(available(activity), R.id.txt_acquired));
        assertEquals(Arrays.asList("Sunny Morning Coffee", "Crunchy Oats Cereal", "Fresh Farms Milk", "Fresh Chicken Breasts"),
                column(clipped, R.id.txt_title));
        // Both clips reached the server even with the preference off; the preference only decides
        // the list item.
        waitUntil(() -> onServer("Subscribed").containsAll(Arrays.asList(9001L, 9006L)));
        // Four items: three without a coupon and the one from the first clip; the second clip,
        // made with the preference off, added none.
        assertEquals(Arrays.asList("Bananas=", "Bread=", "Fresh Farms Milk=9001", "Milk="), listCoupons());

        // opened again, the list comes without the clipped coupons
        assertEquals(Arrays.asList("Golden Loaf Bread"), column(available(openAvailable(main)), R.id.txt_title));
    }

    /** Job 3: two clips in quick succession each take their own row away. */
    @Test
    public void quickClipsTakeAwayTheirOwnRows() {
        MainActivity main = dashboard();
        signIn();
        ECouponsActivity activity = openAvailable(main);
        // Both clicks come before any settle(); row() finds each button by title, so the second
        // click hits its own row even if the first row's removal is still pending.
        row(available(activity), R.id.txt_title, "Fresh Farms Milk").findViewById(R.id.btn_clip).performClick();
        row(available(activity), R.id.txt_title, "Golden Loaf Bread").findViewById(R.id.btn_clip).performClick();
        settle();
        assertEquals(Arrays.asList("Fresh Chicken Breasts"), column(available(activity), R.id.txt_title));
    }

    /** Job 3: a clip the server refuses (here, with no card to clip to) shows the server's message. */
    @Test
    public void refusedClipShowsTheServersMessage() {
        MainActivity main = dashboard();
        Map<String, String> hide = new HashMap<>();
        // Hiding both cards before signIn() leaves the user without a visible card, which is why
        // the screen shows no tabs.
        hide.put("is_hidden", "Y");
        for (long card : new long[] {CARD, SPARE_CARD}) {
            request(Request.Method.PUT, String.format("/user/%s/card/%s", USER_ID, card), new HashMap<>(hide));
        }
        signIn();
        ECouponsActivity activity = openAvailable(main);
        assertEquals(0, activity.getActionBar().getTabCount());
        row(available(activity), R.id.txt_title, "Garden Salsa").findViewById(R.id.btn_clip).performClick();
        waitUntil(() -> dialog() != null);
        assertEquals("A loyalty card is needed to clip coupons.", String.valueOf(shadowOf(dialog()).getMessage()));
    }

    /** Job 4: Clipped and Redeemed show the server's lists. */
    @Test
    public void clippedAndRedeemedComeFromTheServer() {
        MainActivity main = dashboard();
        signIn();
        ECouponsActivity activity = open(main, R.id.dash_ecoupons, ECouponsActivity.class);
        View clipped = activity.findViewById(R.id.ecoupons_clipped_container);
        View redeemed = activity.findViewById(R.id.ecoupons_redeemed_container);
        // Both lists load from separate replies, so the wait covers Clipped's two rows and
        // Redeemed's one together.
        waitUntil(() -> column(clipped, R.id.txt_title).size() == 2 && column(redeemed, R.id.redeemed_coupon_name).size() == 1);
        assertEquals(Arrays.asList("Sunny Morning Coffee", "Crunchy Oats Cereal"), column(clipped, R.id.txt_title));
        assertEquals(Arrays.asList("Clipped", "Clipped"), column(clipped, R.id.btn_clip));
        assertEquals("$2.00 off", text(clipped, R.id.txt_deal));
        assertEquals("Garden Salsa", text(redeemed, R.id.redeemed_coupon_name));
        assertEquals("Save $0.50", text(redeemed, R.id.redeemed_coupon_savings));
    }

    /** Job 4: lists whose request fails show what is stored, and the user is told. */
    @Test
    public void failedListsShowAndSaySo() throws Exception {
        MainActivity main = dashboard();
        signIn();
        // Without "coupons" in the server's data the coupon requests fail; resetServer() restores
        // it before the next test.
        serverData().remove("coupons");
        ECouponsActivity activity = open(main, R.id.dash_ecoupons, ECouponsActivity.class);
        // Three toasts, one for each of the three lists.
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        for (int id : new int[] {R.id.ecoupons_available_container, R.id.ecoupons_clipped_container, R.id.ecoupons_redeemed_container}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.api_error), ShadowToast.getTextOfLatestToast());
    }

    /** Job 4: replies that come once the screen is gone (the server answers only then) are taken without a crash. */
    @Test
    public void repliesAfterTheScreenIsGone() {
        MainActivity main = dashboard();
        signIn();
        // Only the click here: the activity is built by hand from the started intent so its whole
        // life can run inside the lock.
        main.findViewById(R.id.dash_ecoupons).performClick();
        // The monitor is released only after destroy(), so the replies are handled with the screen
        // gone.
        synchronized (ApiServer.class) {
            Robolectric.buildActivity(ECouponsActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        // Waits for the redeemed reply to be stored through ORM; an exception while handling it
        // would end the test instead.
        waitUntil(() -> ORM.ECoupon.getAllRedeemed().size() == 1);
    }
}
