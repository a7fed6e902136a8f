package com.bririra.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bririra.App;
import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.net.VolleyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** What the weekly ad and shopping list tests share: the way in from the dashboard and the server's view of the list. */
abstract class ShoppingTestCase extends AppTestCase {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the toolbar animations (80 and 500 ms) run to their end. */
    static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** The controller of the activity that openFromDashboard started last. */
    static ActivityController<? extends Activity> started;

    /** Starts the app at MainActivity, waits for the dashboard, taps a tile and starts what it starts. */
    static <T extends Activity> T openFromDashboard(int tile, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ORM.Caller.findById(1L) != null && ORM.Department.findById(1L) != null);
        main.findViewById(tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        idle();
        return controller.get();
    }

    /** Opens the screen while the request queue is held, leaves it, then lets its replies in until they are stored. */
    static void leaveBeforeReplies(Class<? extends Activity> type, BooleanSupplier stored) {
        RequestQueue queue = VolleyManager.instance().getRequestQueue();
        queue.stop();
        Robolectric.buildActivity(type).setup().pause().stop().destroy();
        queue.start();
        waitUntil(stored);
    }

    /** Waits until every local shopping list item holds the id that the server gave it. */
    static void awaitIds() {
        waitUntil(() -> ORM.ShoppingListItem.getAll().stream().allMatch(m -> m.itemIdentifier != 0));
    }

    /** The list on screen: section title to its rows, each "name xQty". */
    static Map<String, List<String>> shown(Activity activity) {
        ViewGroup list = activity.findViewById(R.id.shoppinglist_container);
        Map<String, List<String>> sections = new TreeMap<>();
        List<String> rows = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if ((Long) child.getTag() == 0L) {
                rows = new ArrayList<>();
                sections.put(text(child, R.id.text), rows);
            } else {
                rows.add(text(child, R.id.txt_title) + " x" + text(child, R.id.txt_qty));
            }
        }
        sections.values().forEach(Collections::sort);
        return sections;
    }

    /** Sections from "Title=row,row" specs, in the form of shown(). */
    static Map<String, List<String>> sections(String... specs) {
        Map<String, List<String>> map = new TreeMap<>();
        for (String spec : specs) {
            List<String> rows = new ArrayList<>(Arrays.asList(spec.split("=")[1].split(",")));
            Collections.sort(rows);
            map.put(spec.split("=")[0], rows);
        }
        return map;
    }

    /** Sends a request through the app's own request class and waits for its reply. */
    static JSONObject call(int method, String path, Map<String, String> params) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0);
        String endPoint = String.format("/user/%s/list/%s/item%s", prefs.getLong("user_id", 0),
                prefs.getLong("list_id", 0), path);
        return request(method, endPoint, params);
    }

    /** The server's list, as the screen would show it once fetched: rows "name xQty", checked ones in "Checked". */
    static Map<String, List<String>> onServer() throws Exception {
        JSONArray items = call(Request.Method.GET, "", null).getJSONArray("list_items");
        Map<String, List<String>> sections = new TreeMap<>();
        for (int i = 0; i < items.length(); i++) {
            ShoppingListItemModel model = ORM.ShoppingListItem.build(items.getJSONObject(i));
            String section = model.checked > 0 ? "Checked"
                    : model.departmentIdentifier > 0 ? ORM.Department.findById(model.departmentIdentifier).departmentName
                    : model.couponIdentifier > 0 ? "eCoupons" : "Uncategorized";
            sections.computeIfAbsent(section, k -> new ArrayList<>()).add(model.itemName + " x" + model.quantity);
        }
        sections.values().forEach(Collections::sort);
        return sections;
    }

    /** Waits until the server's list is the expected one, letting replies in: changes to items it knows go 2 s after the save. */
    static void awaitServer(Map<String, List<String>> expected) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Map<String, List<String>> server;
        while (!(server = onServer()).equals(expected)) {
            if (System.currentTimeMillis() > end) {
                fail("server holds " + server + ", expected " + expected);
            }
            idle();
            Thread.sleep(200);
        }
    }

    /** The changes reached the server, and the list fetched again from the server shows the same items. */
    static void assertServerAndRefetchShow(Map<String, List<String>> expected) throws Exception {
        awaitServer(expected);
        ORM.ShoppingListItem.deleteAll(null);
        Activity again = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        waitUntil(() -> !shown(again).isEmpty());
        assertEquals(expected, shown(again));
    }
}
