package com.bririra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bririra.activity.MainActivity;

import com.bririra.data.ORM;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Base of the app's tests: the stand-in API server runs before the App is created, each test
 * starts from the server's own data, and the request queue of a test stops with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String USER = "shopper@example.com";
    public static final String PASSWORD = "secret";
    /** Caller 1's description, the dashboard's title once the caller is fetched. */
    public static final String CALLER = "ShurSave Markets";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    /** The stand-in server's data of this run. */
    public static JSONObject serverData() {
        return ReflectionHelpers.getStaticField(ApiServer.class, "data");
    }

    @Before
    public void resetServer() {
        ApiServer.reset();
    }

    @After
    public void stopQueue() {
        if (VolleyManager.instance() != null) {
            VolleyManager.instance().getRequestQueue().stop();
        }
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Signs the seeded user in the way the app does at start, and waits for the shopping list id. */
    public static void signIn() {
        ORM.User.login(USER, APIRequest.generatePassHash(PASSWORD), null);
        waitUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0)
                .getLong("list_id", 0) != 0);
    }

    /** Runs the main looper for a second of clock time, so layouts, animations and transactions end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the app at its launcher and waits until the dashboard shows caller 1's title. */
    public static MainActivity dashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> CALLER.equals(String.valueOf(main.getActionBar().getTitle())));
        return main;
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Sends a request to the server through the app's own request class and waits for its reply. */
    public static JSONObject request(int method, String endPoint, Map<String, String> params) {
        JSONObject[] reply = new JSONObject[1];
        VolleyManager.instance().dispatch(new APIRequest(method, endPoint, params, r -> reply[0] = r, null));
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }
}
