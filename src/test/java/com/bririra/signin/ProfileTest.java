/*
 * Robolectric tests of the signed-in account screens: profile edits and logout, the
 * preferred-store list and the cards. Most tests call open(), which signs in, goes from the
 * dashboard to MyProfileActivity and keeps its store ListView in a field that row(), rows() and
 * longPress() read. Each change made on screen is checked on the rendered rows, in the local ORM
 * tables or stored preferences, and on the account fetched again from the server through
 * storesOnServer() or account(). Server writes finish later, so server checks poll with waitUntil,
 * while screen checks follow settle().
 */
package com.bririra.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bririra.App;
import com.bririra.R;
import com.bririra.activity.MyProfileActivity;
import com.bririra.data.ORM;
import com.bririra.fragment.AccountFragment;
import com.bririra.net.APIRequest;
import com.bririra.ui.view.SVGView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ProfileTest extends SignInCase {

    /**
     * Heading texts of the two sections of the store list; in rows() each heading shows only as
     * "/".
     */
    private static final String PREFERRED = "Your preferred stores", OTHERS = "Other store locations";
    /**
     * Location names as preferred rows show them; HOBOKEN is picked from the Valley Fresh group's
     * locations.
     */
    private static final String MAIN = "ShurSave Main Street", EXPRESS = "ShurSave Express Market St",
            HOBOKEN = "Valley Fresh Hoboken";

    private MyProfileActivity profile;
    private ListView stores;

    /**
     * Must run before the row helpers, which read stores; signing in first makes the account tile
     * open MyProfileActivity rather than the sign-in screen.
     */
    private void open() {
        signIn();
        profile = openAccount(MyProfileActivity.class);
        stores = profile.findViewById(R.id.list);
    }

    /**
     * True when the row's SVGView with that id draws the "checked" file; used for store checkboxes
     * and for the cards' primary marks.
     */
    private static boolean checked(View row, int id) {
        return ((SVGView) row.findViewById(id)).getSvgFile().equals("checked");
    }

    @Test
    public void savesAccountEditsAndLogsOutFromTheMenu() {
        open();
        assertEquals(USER + " Sam Shopper 14604", text(profile, R.id.email) + " " + text(profile, R.id.first_name) + " "
                + text(profile, R.id.last_name) + " " + text(profile, R.id.edit_zip));
        // An emptied first name fails in the app: the field gets an error and no toast shows, so
        // nothing was saved.
        field(profile, R.id.first_name).setText("");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        assertNotNull(field(profile, R.id.first_name).getError());
        assertNull(ShadowToast.getLatestToast());

        // Email and password change too, so afterwards the account can be fetched from the server
        // only with the new pair.
        field(profile, R.id.first_name).setText("Samantha");
        field(profile, R.id.edit_city).setText("Buffalo");
        field(profile, R.id.email).setText("sam@example.com");
        field(profile, R.id.password).setText("newpass");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        waitUntil(() -> "Account information saved".equals(ShadowToast.getTextOfLatestToast()));
        // The stored hash must become the new password's hash, otherwise the stored credentials no
        // longer match the server.
        waitUntil(() -> APIRequest.generatePassHash("newpass").equals(prefs(App.PREF_USER).getString("pass_hash", "")));
        assertEquals("Samantha Buffalo", ORM.User.findById(USER_ID).userFirstName + " " + ORM.User.findById(USER_ID).userCity);
        waitUntil(() -> onServer("sam@example.com", "newpass") instanceof JSONObject);
        JSONObject account = (JSONObject) onServer("sam@example.com", "newpass");
        assertEquals("Samantha Buffalo", account.optString("first_name") + " " + account.optString("city"));

        // Logout resets user_id to 0, the default read here, and finishes the screen.
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        assertEquals(0, prefs(App.PREF_USER).getLong("user_id", 0));
        assertTrue(profile.isFinishing());
    }

    /** With no states stored the stored state is kept on save; with no user stored the account page closes its screen. */
    @Test
    public void accountPageWithoutStatesOrUser() throws Exception {
        open();
        // Removed after open(), because openAccount waits until "states" exists; the activity is
        // then rebuilt directly so it starts without the list.
        prefs(App.PREF_GLOBAL).edit().remove("states").commit();
        profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        field(profile, R.id.first_name).setText("Samantha");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        waitUntil(() -> "Account information saved".equals(ShadowToast.getTextOfLatestToast()));
        // Without stored states the save keeps the account's existing state, NY, while the first
        // name still changes.
        assertEquals("Samantha NY", account().get("first_name") + " " + account().get("state"));

        // Clearing every user preference signs out; an AccountFragment added to a plain Activity
        // then finishes that host.
        prefs(App.PREF_USER).edit().clear().commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(new AccountFragment(), null).commitNow();
        assertTrue(host.isFinishing());
    }

    @Test
    public void viewsJumpToStoresAndLogOut() {
        open();
        click(profile, R.id.action_store_maintenance);
        // The store-maintenance action switches the account pager to page 1.
        assertEquals(1, profile.<ViewPager>findViewById(R.id.account_viewpager).getCurrentItem());
        click(profile, R.id.action_logout);
        assertEquals(0, prefs(App.PREF_USER).getLong("user_id", 0));
        // Logout also empties the local preferred-store table, not only the stored user id.
        assertTrue(ORM.UserRetailerGroup.getAll().isEmpty());
        assertTrue(profile.isFinishing());
    }

    /** The rows as shown: "/" for a heading, then each preferred store's location (* when checked), each other group's name. */
    private String rows() {
        ListAdapter adapter = stores.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, stores);
            // True once a second "/" follows the first at index 0, so each row below the
            // other-stores heading is named by its group, each row above by its location.
            boolean other = rows.indexOf("/", 1) > 0;
            // The + binds tighter than ?:, so a heading adds only "/" and a store row adds a mark
            // and a name, giving e.g. "/ *ShurSave Main Street ShurSave Express Market St/ Valley
            // Fresh".
            rows.append(row.findViewById(R.id.checkbox) == null ? "/" : (checked(row, R.id.checkbox) ? " *" : " ")
                    + text(row, other ? R.id.store_group : R.id.store_location));
        }
        return rows.toString();
    }

    private View row(int position) {
        // Turns an adapter position into an index among the laid-out children; a row out of view
        // gives null.
        return stores.getChildAt(position - stores.getFirstVisiblePosition());
    }

    /** Picks the named location in the "Pick a location" dialog. */
    private static void pick(String location) {
        assertEquals("Pick a location", String.valueOf(shadowOf(alert()).getTitle()));
        ListAdapter choices = alert().getListView().getAdapter();
        for (int i = 0; i < choices.getCount(); i++) {
            // The loop does not stop at a match, and when no entry matches nothing is clicked.
            if (choices.getItem(i).equals(location)) {
                shadowOf(alert()).clickOnItem(i);
            }
        }
        settle();
    }

    private View longPress(int position) {
        View row = row(position);
        // Calls the list's long-click listener directly, passing the position also as the row id;
        // the row is returned so its removal animation can be ended.
        stores.getOnItemLongClickListener().onItemLongClick(stores, row, position, position);
        settle();
        return row;
    }

    /** The preferred stores as the server holds them: "group@location", with * on the default. */
    private static String storesOnServer() {
        JSONArray groups = account().optJSONArray("retailer_groups");
        List<String> stores = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // E.g. the default group 10 at location 103 becomes "*10@103"; any is_default other
            // than "Y" adds no star.
            stores.add((group.optString("is_default").equals("Y") ? "*" : "") + group.opt("retailer_group_id") + "@"
                    + group.opt("retailer_location_id"));
        }
        return String.join(", ", stores);
    }

    @Test
    public void managesPreferredStores() throws Exception {
        open();
        // The starting layout is the preferred heading at 0, ShurSave Markets at 1, Express at 2,
        // the other heading at 3 and Valley Fresh at 4; the positions below rely on it.
        assertEquals(PREFERRED + " " + OTHERS + " ShurSave Markets Valley Fresh", text(row(0), R.id.text) + " "
                + text(row(3), R.id.text) + " " + text(row(1), R.id.store_group) + " " + text(row(4), R.id.store_group));
        assertEquals("/ *" + MAIN + " " + EXPRESS + "/ Valley Fresh", rows());

        // Ticking a preferred store's box makes it the default on screen and on the server, where
        // group 20 takes the star.
        row(2).findViewById(R.id.checkbox).performClick();
        settle();
        assertEquals("/ " + MAIN + " *" + EXPRESS + "/ Valley Fresh", rows());
        waitUntil(() -> storesOnServer().equals("10@101, *20@201"));

        // Tapping a preferred row asks for another location of its group; the pick replaces
        // location 101 and also becomes the default.
        clickItem(stores, 1);
        pick("ShurSave Midtown");
        assertEquals("/ *ShurSave Midtown " + EXPRESS + "/ Valley Fresh", rows());
        waitUntil(() -> storesOnServer().equals("*10@103, 20@201"));

        // Another store is added, at the location picked; its row slides out of the other stores.
        View valley = clickItem(stores, 4);
        pick(HOBOKEN);
        // The rows are read only after the slide animation has been run to its end.
        endAnimation(valley);
        assertEquals("/ ShurSave Midtown " + EXPRESS + " *" + HOBOKEN + "/", rows());
        waitUntil(() -> storesOnServer().equals("*10@103, 20@201, 30@301"));

        // A store is removed only once confirmed, and goes back to the other stores.
        longPress(2);
        assertEquals("Are you sure?: Do you wish to remove ShurSave Express as a preferred store?", alertText());
        // The negative button keeps the store; only the second long press, confirmed, removes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        View express = longPress(2);
        press(DialogInterface.BUTTON_POSITIVE);
        endAnimation(express);
        // Express returns under its group name, as each other-store row shows.
        assertEquals("/ ShurSave Midtown *" + HOBOKEN + "/ ShurSave Express", rows());
        waitUntil(() -> storesOnServer().equals("*10@103, 30@301"));

        // The last preferred store stays.
        View markets = longPress(1);
        press(DialogInterface.BUTTON_POSITIVE);
        endAnimation(markets);
        longPress(1);
        assertEquals("Cannot remove: You must have at least one preferred store", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        // After the refusal Hoboken is still listed first and still default.
        assertTrue(rows().startsWith("/ *" + HOBOKEN + "/"));
        waitUntil(() -> storesOnServer().equals("*30@301"));
    }

    /** A cancelled remove dialog leaves the rows working; an other store's checkbox adds it on the server too. */
    @Test
    public void cancelledRemoveAndOtherStoresCheckbox() throws Exception {
        open();
        longPress(2);
        // cancel() closes the dialog without pressing either button; the rows must still respond
        // afterwards.
        alert().cancel();
        settle();
        row(2).findViewById(R.id.checkbox).performClick();
        settle();
        assertEquals("/ " + MAIN + " *" + EXPRESS + "/ Valley Fresh", rows());

        // An other store's checkbox opens the location picker, and the picked store joins the
        // preferred ones as default, at the top.
        row(4).findViewById(R.id.checkbox).performClick();
        pick(HOBOKEN);
        assertEquals("/ *" + HOBOKEN + " " + MAIN + " " + EXPRESS + "/", rows());
        waitUntil(() -> storesOnServer().contains("30@301"));
        // Position 3 is Express now that Hoboken sits at 1.
        View express = longPress(3);
        press(DialogInterface.BUTTON_POSITIVE);
        endAnimation(express);
        waitUntil(() -> !storesOnServer().contains("20@201"));
        // Express is back at position 4; here no location is picked, the tap alone adds it as
        // default at the top.
        row(4).findViewById(R.id.checkbox).performClick();
        settle();
        assertEquals("/ *" + EXPRESS + " " + HOBOKEN + " " + MAIN + "/", rows());
        waitUntil(() -> storesOnServer().contains("20@201"));
    }

    /** Signed out, the profile's one page lists every group among the other stores. */
    @Test
    public void signedOutTheStorePageListsTheGroups() {
        dashboard();
        // Built directly because the account tile, signed out, opens the sign-in screen instead.
        profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        settle();
        stores = profile.findViewById(R.id.list);
        String rows = rows();
        for (String group : new String[] {"ShurSave Markets", "ShurSave Express", "Valley Fresh"}) {
            // "// " means both headings come first with no preferred store between them.
            assertTrue(rows.startsWith("// ") && rows.contains(" " + group));
        }
    }

    @Test
    public void removingTheDefaultStoreMakesTheFirstOtherOneTheDefaultOnTheServerToo() throws Exception {
        open();
        row(2).findViewById(R.id.checkbox).performClick();
        waitUntil(() -> storesOnServer().equals("10@101, *20@201"));
        // Opened again, the profile lists the default store first.
        profile.finish();
        // The reopened list puts the default, Express, first, so Valley Fresh is still at position
        // 4.
        profile = openAccount(MyProfileActivity.class);
        stores = profile.findViewById(R.id.list);
        View valley = clickItem(stores, 4);
        pick(HOBOKEN);
        endAnimation(valley);
        // The newly added default is listed after the stores already there.
        assertEquals("/ " + EXPRESS + " " + MAIN + " *" + HOBOKEN + "/", rows());

        valley = longPress(3);
        press(DialogInterface.BUTTON_POSITIVE);
        endAnimation(valley);
        // With the default removed, the first remaining preferred row, Express, takes the star and
        // Valley Fresh returns to the others.
        assertEquals("/ *" + EXPRESS + " " + MAIN + "/ Valley Fresh", rows());
        waitUntil(() -> storesOnServer().equals("10@101, *20@201"));
    }

    @Test
    public void listsCardsMakesOnePrimaryAndRemovesAllButTheLast() throws Exception {
        open();
        ViewGroup cards = profile.findViewById(R.id.card_container);
        // The signed-in account starts with two cards, the first one primary.
        assertEquals(2, cards.getChildCount());
        View first = cards.getChildAt(0), second = cards.getChildAt(1);
        assertEquals("My card 411234567 Spare card 412345678", text(first, R.id.txt_card_title) + " "
                + text(first, R.id.txt_card_number) + " " + text(second, R.id.txt_card_title) + " "
                + text(second, R.id.txt_card_number));
        assertNotNull(((ImageView) first.findViewById(R.id.img_card_bar)).getDrawable());
        assertTrue(checked(first, R.id.card_primary) && !checked(second, R.id.card_primary));

        // Tapping the other card's mark moves primary at once on screen and in the ORM; the server
        // follows later.
        second.findViewById(R.id.card_primary).performClick();
        assertTrue(!checked(first, R.id.card_primary) && checked(second, R.id.card_primary));
        assertEquals(2345678, ORM.Card.getPrimary().getPrimaryKey());
        waitUntil(() -> account().optJSONArray("cards").optJSONObject(1).optString("is_primary").equals("Y"));

        // A long click asks for confirmation; confirming removes the card's view, its ORM row and,
        // later, the card on the server.
        first.performLongClick();
        assertEquals("Remove card?: Are you sure about removing this card from your account?", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, cards.getChildCount());
        assertEquals("412345678", text(cards.getChildAt(0), R.id.txt_card_number));
        assertEquals(1, ORM.Card.getAll().size());
        waitUntil(() -> account().optJSONArray("cards").length() == 1);

        // With one card left, removal is refused and the card stays.
        cards.getChildAt(0).performLongClick();
        assertEquals("Cannot remove last card: Sorry, please add a new card before removing this one.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, cards.getChildCount());
    }
}
