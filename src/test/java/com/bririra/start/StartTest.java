/*
 * Checks under Robolectric what the app's start leaves behind: the states, prefixes and suffixes
 * lists and their expiry times in the global preferences, the departments in the ORM, the slide
 * menu and the push tags. The first test reads what the start already run has stored, and it waits
 * because the lists come from network replies. The second rewrites the lists, expiries, menu and
 * tags, runs App.onCreate again and waits for the expired lists to refill.
 */
package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.bririra.App;
import com.bririra.data.ORM;
import com.bririra.net.VolleyManager;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Job 1: what App.onCreate does on each start. */
public class StartTest extends StartCase {

    /**
     * 28 * DAY is 2,419,200,000 ms, which is past the int limit, so DAY must be a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The first start stores the lists from the API for 28 days, the departments, the default slide menu and the device tags. */
    @Test
    public void firstStartStoresListsMenuAndTags() throws Exception {
        SharedPreferences globals = prefs(App.PREF_GLOBAL);
        // Finding department 7 is taken as the sign that the departments were saved too.
        waitUntil(() -> globals.contains("states") && globals.contains("prefixes") && globals.contains("suffixes")
                && ORM.Department.findById(7L) != null);
        assertEquals("NY", new JSONArray(globals.getString("states", "")).getJSONObject(5).getString("desc"));
        assertEquals(4, new JSONArray(globals.getString("suffixes", "")).length());
        long in28Days = System.currentTimeMillis() + 28 * DAY;
        for (String key : new String[] {"states_expire", "prefixes_expire", "suffixes_expire"}) {
            // The expiry is set before this test reads the clock, hence the one-minute margin: a
            // list stored at T and checked at T+5 s differs by 5,000 ms.
            assertTrue(key, Math.abs(globals.getLong(key, 0) - in28Days) < 60000);
        }
        assertEquals("Produce", ORM.Department.findById(1L).departmentName);

        JSONArray menu = new JSONArray(globals.getString("slidemenu", ""));
        assertEquals(6, menu.length());
        // Each default entry has a position and an id equal to its index.
        for (int i = 0; i < 6; i++) {
            JSONObject entry = menu.getJSONObject(i);
            assertEquals(i, entry.getInt("position"));
            assertEquals(i, entry.getInt("id"));
            assertTrue(entry.getBoolean("enabled"));
        }

        Locale locale = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale;
        // Spaces become underscores, so a model "Test Phone" gives "model_Test_Phone"; comparing
        // whole sets also rules out any extra tags.
        assertEquals(new HashSet<>(Arrays.asList("installed", "Android", "sdk_" + Build.VERSION.SDK_INT,
                "release_" + Build.VERSION.RELEASE, "model_" + Build.MODEL.replace(" ", "_"),
                "manufacturer_" + Build.MANUFACTURER.replace(" ", "_"), "language_" + locale.getISO3Language(),
                "country_" + locale.getISO3Country(), "app_version_1.0")),
                UAirship.shared().getPushManager().getTags());
    }

    /** A later start asks only for the lists whose expiry has passed, keeps a stored slide menu and replaces old version tags. */
    @Test
    public void laterStartAsksOnlyForExpiredListsAndRetags() throws Exception {
        SharedPreferences globals = prefs(App.PREF_GLOBAL);
        waitUntil(() -> globals.contains("states") && globals.contains("prefixes") && globals.contains("suffixes"));
        long now = System.currentTimeMillis();
        String menu = "[{\"position\":0,\"id\":3,\"enabled\":false}]";
        // States and suffixes expired one millisecond ago and prefixes expire a day ahead; "[]"
        // makes each refill visible, and commit writes before onCreate reads.
        globals.edit().putString("slidemenu", menu)
                .putString("states", "[]").putLong("states_expire", now - 1)
                .putString("prefixes", "[]").putLong("prefixes_expire", now + DAY)
                .putString("suffixes", "[]").putLong("suffixes_expire", now - 1).commit();
        PushManager push = UAirship.shared().getPushManager();
        push.setTags(new HashSet<>(Arrays.asList("sdk_9", "release_2.3", "app_version_0.9", "model_Old", "vip")));

        VolleyManager.instance().getRequestQueue().stop();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        waitUntil(() -> !globals.getString("states", "[]").equals("[]") && !globals.getString("suffixes", "[]").equals("[]"));

        // Prefixes still reading "[]" after the other two have refilled shows that the unexpired
        // list was not stored again.
        assertEquals("[]", globals.getString("prefixes", ""));
        assertEquals(menu, globals.getString("slidemenu", ""));
        Set<String> tags = UAirship.shared().getPushManager().getTags();
        assertTrue(tags.containsAll(Arrays.asList("model_Old", "vip", "sdk_" + Build.VERSION.SDK_INT, "app_version_1.0")));
        assertFalse(tags.contains("sdk_9") || tags.contains("release_2.3") || tags.contains("app_version_0.9"));
    }
}
