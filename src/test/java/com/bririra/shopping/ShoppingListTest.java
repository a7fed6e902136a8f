/*
 * Robolectric tests drive the shopping list screen against a server whose list starts as the three
 * items in the constants below. `seed` adds items before `open` signs in and opens the screen from
 * the dashboard. `row`, `tap`, `press`, `choose` and `addFromMenu` then work through the activity
 * held in `list` and the latest alert dialog. Most tests compare `shown(list)` with
 * `sections(...)`, which are `Department=Item xQty` strings, and some also check the server
 * through `assertServerAndRefetchShow`. The last two tests call `ORM.ShoppingListItem` directly,
 * with no screen.
 */
package com.bririra.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.android.volley.Request;
import com.bririra.R;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.data.DBWrapper;
import com.bririra.data.ORM;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.ui.view.SVGView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class ShoppingListTest extends ShoppingTestCase {

    // The seeded list on the server: Milk (Dairy), Bananas (Produce), and Bread (Bakery), checked.
    private static final String DAIRY = "Dairy=Milk x2", PRODUCE = "Produce=Bananas x6", CHECKED = "Checked=Bread x1";

    /**
     * Set by `open()` or by rebuilding the activity, and read by `row`, `tap`, `addFromMenu` and
     * `checked`, so one of those must run first.
     */
    private ShoppingListActivity list;

    /** Signs in and opens the shopping list from the dashboard, which fetches it from the server. */
    private void open() {
        signIn();
        list = openFromDashboard(R.id.dash_shoppinglist, ShoppingListActivity.class);
        // The wait ends once at least one section is shown, so the fetched list is on screen
        // before any row is looked up.
        waitUntil(() -> !shown(list).isEmpty());
    }

    /** Puts an item on the account's list on the server (user 42, list 3001), as the app sends one, before sign-in. */
    private static void seed(String name, String key, String value) {
        // The fixed fields describe an unchecked item with quantity 1 in department 0. The extra
        // key is put last, so it adds a field or replaces a default one; for example `"coupon_id"`
        // makes the item a coupon.
        Map<String, String> params = new HashMap<>();
        params.put("item_name", name);
        params.put("checked", "N");
        params.put("item_quantity", "1");
        params.put("dept_id", "0");
        params.put(key, value);
        request(Request.Method.POST, "/user/42/list/3001/item", params);
    }

    private View row(String name) {
        ViewGroup container = list.findViewById(R.id.shoppinglist_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Rows tagged 0 are skipped, so only children with a nonzero tag can match. Every
            // child must carry a `Long` tag, because a null tag fails the unboxing.
            if ((Long) child.getTag() != 0L && text(child, R.id.txt_title).equals(name)) {
                return child;
            }
        }
        // Returns null when no item row has that title, which the `assertNull` and `waitUntil`
        // checks rely on.
        return null;
    }

    private void tap(String name, int id) {
        // The row must exist; a missing name makes `row` return null, and this call then throws.
        row(name).findViewById(id).performClick();
        // Animations are run after each tap so that the regrouped layout is settled before the
        // next lookup.
        animate();
    }

    private static AlertDialog dialog() {
        // Every dialog helper acts on the most recently shown alert dialog, so each call must
        // follow the action that opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        animate();
    }

    /** Picks a department in the open "Select department:-" dialog. */
    private static void choose(String department) {
        ListAdapter adapter = dialog().getListView().getAdapter();
        // Each entry whose text equals the name is clicked, and the loop does not stop at the
        // first match. With no match, nothing is clicked but animations still run.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(department)) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        animate();
    }

    private void addFromMenu(String name, int button) {
        shadowOf(list).clickMenuItem(R.id.action_add_to_list);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(button);
    }

    private boolean checked(String name) {
        // A row counts as checked only when its checkbox shows the SVG named `"checked"`.
        return ((SVGView) row(name).findViewById(R.id.action_svg_checkbox)).getSvgFile().equals("checked");
    }

    @Test
    public void groupsItemsUnderDepartmentsCouponsUncategorizedAndChecked() throws Exception {
        seed("Fresh Farms Milk", "coupon_id", "9001");
        seed("Paper towels", "details", "");
        open();
        // The two seeded items land in their own sections: the coupon under `eCoupons` and the
        // item with no department under `Uncategorized`.
        assertEquals(sections(DAIRY, PRODUCE, CHECKED, "eCoupons=Fresh Farms Milk x1", "Uncategorized=Paper towels x1"),
                shown(list));
        assertEquals(true, checked("Bread"));
        assertEquals(false, checked("Milk"));
        ViewGroup container = list.findViewById(R.id.shoppinglist_container);
        // The `Checked` header is found by position, the second child from the end of the
        // container.
        assertEquals("Checked", text(container.getChildAt(container.getChildCount() - 2), R.id.text));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ctrl).getVisibility());
        View coupon = row("Fresh Farms Milk");
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.ctrl_coupon).getVisibility());
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.txt_expiry).getVisibility());
        assertEquals(View.GONE, row("Milk").findViewById(R.id.ctrl_coupon).getVisibility());
    }

    @Test
    public void addsATypedItemUnderUncategorizedAndSavesIt() throws Exception {
        open();
        addFromMenu("Paper towels", DialogInterface.BUTTON_POSITIVE);
        addFromMenu("Coffee", DialogInterface.BUTTON_POSITIVE);
        // The negative button discards the typed text, so `Tea` never appears.
        addFromMenu("Tea", DialogInterface.BUTTON_NEGATIVE);
        awaitIds();
        assertEquals(sections(DAIRY, PRODUCE, CHECKED, "Uncategorized=Coffee x1,Paper towels x1"), shown(list));

        // The new section went above Checked, so a row checked now still lands under Checked.
        tap("Milk", R.id.action_svg_checkbox);
        // Once Milk is checked, `Dairy` has no rows left and its header is no longer shown.
        assertEquals(sections(PRODUCE, "Checked=Bread x1,Milk x2", "Uncategorized=Coffee x1,Paper towels x1"),
                shown(list));

        // An added item's later changes are saved too.
        tap("Coffee", R.id.action_qty);
        // The quantity control opens the stepper, and one add takes Coffee from 1 to 2.
        tap("Coffee", R.id.action_stepper_add);
        assertServerAndRefetchShow(sections(PRODUCE, "Checked=Bread x1,Milk x2", "Uncategorized=Coffee x2,Paper towels x1"));
    }

    @Test
    public void checksUnchecksAndRemovesCheckedItems() throws Exception {
        open();
        tap("Milk", R.id.action_svg_checkbox);
        tap("Bread", R.id.action_svg_checkbox);
        assertEquals(true, checked("Milk"));
        assertEquals(sections(PRODUCE, "Bakery=Bread x1", "Checked=Milk x2"), shown(list));

        // Removed before its delayed save is sent: the delete cancels that save.
        list.findViewById(R.id.action_remove_checked).performClick();
        // With nothing checked left, the remove-checked bar is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ctrl).getVisibility());
        assertServerAndRefetchShow(sections(PRODUCE, "Bakery=Bread x1"));
    }

    @Test
    public void changesQuantityMovesAndRemovesItems() throws Exception {
        open();
        tap("Bananas", R.id.action_everywhere);
        assertEquals(View.VISIBLE, row("Bananas").findViewById(R.id.toolbar).getVisibility());
        // Bananas go from 6 to 7 here, which is the `x7` asserted after the move.
        tap("Bananas", R.id.action_stepper_add);

        // Cancel reopens the toolbar and moves nothing; a department picked moves the row under it.
        tap("Bananas", R.id.action_move);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, row("Bananas").findViewById(R.id.toolbar).getVisibility());
        tap("Bananas", R.id.action_move);
        choose("Dairy");
        // Produce is gone because its only row moved to Dairy.
        assertEquals(sections(CHECKED, "Dairy=Bananas x7,Milk x2"), shown(list));

        // A long click, not a tap, asks to remove the item, and the positive button confirms it.
        row("Milk").findViewById(R.id.action_everywhere).performLongClick();
        assertEquals("Remove Milk from shopping list?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(row("Milk"));
        assertServerAndRefetchShow(sections(CHECKED, "Dairy=Bananas x7"));
    }

    @Test
    public void itemDetailsChangeQuantityAndDepartmentAndRemove() throws Exception {
        seed("Gala Apples", "ad_item_id", "801");
        seed("Fresh Farms Milk", "coupon_id", "9001");
        open();
        tap("Gala Apples", R.id.action_info);
        assertEquals("Gala Apples", text(list.findViewById(R.id.es_fragment_activity_container), R.id.txt_price));
        assertEquals("Gala Apples", String.valueOf(list.getActionBar().getTitle()));
        assertEquals(View.GONE, list.findViewById(R.id.warning).getVisibility());
        // The seeded quantity is 1. The asserted 3 means a subtract at 0 keeps 0: 1 becomes 0,
        // stays 0, then 1, 2 and 3.
        for (int step : new int[] {R.id.action_stepper_subtract, R.id.action_stepper_subtract,
                R.id.action_stepper_add, R.id.action_stepper_add, R.id.action_stepper_add}) {
            list.findViewById(step).performClick();
        }
        assertEquals("3", text(list.getWindow().getDecorView(), R.id.txt_qty));
        list.findViewById(R.id.action_change_department).performClick();
        choose("Frozen");
        assertEquals("Department chganged to Frozen", ShadowToast.getTextOfLatestToast().toString());
        // Going back returns to the list, which is redrawn; the wait holds until the apples row
        // exists again.
        list.onBackPressed();
        waitUntil(() -> row("Gala Apples") != null);

        tap("Fresh Farms Milk", R.id.ctrl_coupon);
        // The coupon item's details show the warning that the ad item's details hid.
        assertEquals(View.VISIBLE, list.findViewById(R.id.warning).getVisibility());
        list.findViewById(R.id.action_remove).performClick();
        assertEquals("Fresh Farms Milk removed from shopping list", ShadowToast.getTextOfLatestToast().toString());
        waitUntil(() -> row("Milk") != null);
        // The department and quantity changes made in the details view show as `Frozen=Gala Apples
        // x3`, and the removed coupon is gone.
        assertEquals(sections(DAIRY, PRODUCE, CHECKED, "Frozen=Gala Apples x3"), shown(list));
        // The server, refetched, must match exactly what the screen now shows.
        assertServerAndRefetchShow(shown(list));
    }

    @Test
    public void aRebuiltListStillPutsAnUncheckedRowBackUnderItsHeader() throws Exception {
        seed("Gala Apples", "ad_item_id", "801");
        open();
        tap("Gala Apples", R.id.action_info);
        list.onBackPressed();
        waitUntil(() -> row("Milk") != null);
        // Checking and then unchecking Milk after the list was rebuilt must put it back under
        // `Dairy`, with the sections unchanged.
        tap("Milk", R.id.action_svg_checkbox);
        tap("Milk", R.id.action_svg_checkbox);
        assertEquals(sections(DAIRY, PRODUCE, CHECKED, "Uncategorized=Gala Apples x1"), shown(list));
    }

    @Test
    public void aRefetchWithNothingCheckedHidesRemoveChecked() throws Exception {
        open();
        // Bread, the checked item, leaves the server's list, and the stored list outlives its lifespan.
        long bread = ORM.ShoppingListItem.getAll().stream().filter(m -> m.itemName.equals("Bread")).findFirst().get().itemIdentifier;
        // The delete goes straight to the server, so the stored copy still holds Bread until the
        // list is fetched again.
        call(Request.Method.DELETE, "/" + bread, null);
        new DBWrapper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "UPDATE ShoppingListItem SET es_expiresOn = 1");
        // A new activity loads the now expired stored list, so it fetches again and gets a list
        // without Bread.
        list = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        waitUntil(() -> row("Bread") == null);
        assertEquals(View.GONE, list.findViewById(R.id.ctrl).getVisibility());
    }

    @Test
    public void repliesAfterTheScreenIsLeftAreIgnored() {
        signIn();
        // Sign-in alone stores the list. Clearing it lets the condition passed below detect a
        // reply that was written after leaving.
        waitUntil(() -> !ORM.ShoppingListItem.getAll().isEmpty());
        ORM.ShoppingListItem.deleteAll(null);
        leaveBeforeReplies(ShoppingListActivity.class, () -> !ORM.ShoppingListItem.getAll().isEmpty());
    }

    /** The server here names departments; a numeric dept_id (an Integer to org.json) is the department's id. */
    @Test
    public void aNumericDepartmentIdIsTheDepartment() throws Exception {
        JSONObject item = new JSONObject("{\"id\": 7, \"name\": \"Milk\", \"dept_id\": 2}");
        // The numeric `dept_id` 2 becomes the identifier 2L.
        assertEquals(2L, ORM.ShoppingListItem.build(item).departmentIdentifier);
    }

    /** Reading a list reply without saving it leaves the stored list as it is. */
    @Test
    public void aReplyReadWithoutSavingKeepsTheStoredItems() throws Exception {
        ORM.ShoppingListItem.saveLocal(new ShoppingListItemModel("Milk"));
        JSONObject reply = new JSONObject("{\"list_items\": [{\"id\": 8, \"name\": \"Eggs\"}]}");
        // With `false`, the reply is parsed and returned: its first item is Eggs, but nothing is
        // stored.
        assertEquals("Eggs", ORM.ShoppingListItem.recordResponse(reply, false).get(0).itemName);
        // The single stored item is still the one saved before, Milk.
        assertEquals(1, ORM.ShoppingListItem.getAll().size());
        assertEquals("Milk", ORM.ShoppingListItem.getAll().get(0).itemName);
    }
}
